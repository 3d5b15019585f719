/*
 * Wraps a Json value's toString() text in an Apache StringEntity encoded as UTF-8.
 */
package net.zenbebex.util;

import net.zenbebex.json.Json;

import org.apache.http.entity.StringEntity;

public final class HttpUtil {

    private HttpUtil() {}

    public static final StringEntity fromJson(Json json) {
        return new StringEntity(json.toString(), StringUtil.UTF_8);
    }
}
