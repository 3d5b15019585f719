package net.zenbebex.json;

import com.google.gson.JsonElement;

/**
 * Common type of JsonObject and JsonArray. toString() gives compact JSON text.
 */
public abstract class Json {

    final JsonElement element;

    Json(JsonElement element) {
        this.element = element;
    }

    @Override
    public String toString() {
        return element.toString();
    }
}
