package com.privilix.privilix.entities;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A country of the phone login: its dialling code, the number of national digits (mask) and an
 * optional display pattern (phone_mask). Two entries are the same country when name and code
 * match, so a stored or built-in entry finds its fresher copy in the server list.
 */
public class Country {

    private String id;
    private String name;
    private String code;
    private int mask;
    private String translated_name;
    private String phone_mask;

    public Country(String id, String name, String code, int mask, String translated_name, String phone_mask) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.mask = mask;
        this.translated_name = translated_name;
        this.phone_mask = phone_mask;
    }

    public static ArrayList<Country> getArrayCountries(JsonArray array) {
        ArrayList<Country> list = new ArrayList<>();
        Gson gson = new Gson();
        for (JsonElement element : array) {
            if (element.isJsonObject()) list.add(gson.fromJson(element, Country.class));
        }
        return list;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public int getMask() {
        return mask;
    }

    public String getTranslated_name() {
        return translated_name;
    }

    public String getPhone_mask() {
        return phone_mask;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Country)) return false;
        Country country = (Country) o;
        return Objects.equals(name, country.name) && Objects.equals(code, country.code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, code);
    }
}
