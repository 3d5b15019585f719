/*
 * Wraps a Gson object, either built empty or parsed from text, and fills it through chained set
 * calls. toString from Json prints the same object that the setters change.
 */
package net.zenbebex.json;

import com.google.gson.JsonParser;

public final class JsonObject extends Json {

    /**
     * This is the same instance that Json holds as its element, so each set shows up in toString.
     */
    private final com.google.gson.JsonObject object;

    public JsonObject() {
        this(new com.google.gson.JsonObject());
    }

    private JsonObject(com.google.gson.JsonObject object) {
        super(object);
        this.object = object;
    }

    public static JsonObject parse(String json) {
        // getAsJsonObject throws if the text parses to an array or a primitive instead of an
        // object.
        return new JsonObject(JsonParser.parseString(json).getAsJsonObject());
    }

    /**
     * A null value is kept as JSON null. Every set returns this for chaining.
     */
    public JsonObject set(String name, String value) {
        object.addProperty(name, value);
        return this;
    }

    public JsonObject set(String name, Number value) {
        object.addProperty(name, value);
        return this;
    }

    public JsonObject set(String name, boolean value) {
        object.addProperty(name, value);
        return this;
    }

    public JsonObject set(String name, Json value) {
        // The Gson element of value is added as it is, so a JsonArray or a nested JsonObject
        // prints inline.
        object.add(name, value.element);
        return this;
    }
}
