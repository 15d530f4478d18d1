/*
 * Copies three string fields out of a JSON object by hand through getString, a package-visible
 * helper that Service also uses for its fields.
 */
package com.privilix.privilix.entities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The user's tariff, the "tariff" object of the profile reply.
 */
public class Tariff {

    private String id;
    private String key;
    private String contact_phone;

    public Tariff(JsonObject object) {
        this.id = getString(object, "id");
        this.key = getString(object, "key");
        this.contact_phone = getString(object, "contact_phone");
    }

    static String getString(JsonObject object, String name) {
        JsonElement element = object.get(name);
        // A missing key and an explicit JSON null both give null. Any other primitive comes back
        // as its string form, so the number 5 becomes "5".
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getContact_phone() {
        return contact_phone;
    }
}
