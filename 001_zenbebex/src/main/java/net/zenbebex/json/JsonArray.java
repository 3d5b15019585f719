/*
 * Wraps a Gson array parsed from text so it can be passed wherever Json is expected and printed
 * compactly.
 */
package net.zenbebex.json;

import com.google.gson.JsonParser;

public final class JsonArray extends Json {

    private JsonArray(com.google.gson.JsonArray array) {
        super(array);
    }

    public static JsonArray parse(String json) {
        return new JsonArray(JsonParser.parseString(json).getAsJsonArray());
    }
}
