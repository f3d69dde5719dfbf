package com.mapbox.api.geocoding.v5.models;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the Mapbox Geocoding API's CarmenFeature (its server can't be reached here): one
 * place of a geocoding answer, read from its GeoJSON feature.
 */
public class CarmenFeature {

    private final JsonObject json;

    private CarmenFeature(JsonObject json) {
        this.json = json;
    }

    public static CarmenFeature fromJson(String json) {
        return new CarmenFeature(JsonParser.parseString(json).getAsJsonObject());
    }

    public String id() {
        return string("id");
    }

    public String text() {
        return string("text");
    }

    public JsonObject properties() {
        JsonElement properties = json.get("properties");
        return properties != null && properties.isJsonObject() ? properties.getAsJsonObject() : null;
    }

    private String string(String key) {
        JsonElement value = json.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }
}
