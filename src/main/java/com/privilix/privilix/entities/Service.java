package com.privilix.privilix.entities;

import com.google.gson.JsonObject;

/**
 * The concierge service the user belongs to, the optional "service" object of the token reply.
 */
public class Service {

    private String phone;
    private String about_service;
    private String legal_icon_url;

    public Service(JsonObject object) {
        this.phone = Tariff.getString(object, "phone");
        this.about_service = Tariff.getString(object, "about_service");
        this.legal_icon_url = Tariff.getString(object, "legal_icon_url");
    }

    public String getPhone() {
        return phone;
    }

    public String getAbout_service() {
        return about_service;
    }

    public String getLegalIconUrl() {
        return legal_icon_url;
    }
}
