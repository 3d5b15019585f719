/*
 * Static conversions of UTF-8 text or Base64 text into bytes; invalid Base64 makes the JDK decoder
 * throw IllegalArgumentException.
 */
package net.zenbebex.util;

import java.util.Base64;

public final class BytesUtil {

    private BytesUtil() {}

    public static byte[] fromUTF8String(String str) {
        return str.getBytes(StringUtil.UTF_8);
    }

    public static byte[] fromBase64String(String base64Str) {
        return Base64.getDecoder().decode(base64Str);
    }
}
