package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * One address of a benefit's payload: the address, a Google Maps link, a phone and a website.
 */
public class PlaceArray extends RealmObject {

    @SerializedName(value = "formatted_address", alternate = {"formattedAddress"})
    private String formattedAddress;
    private String phone;
    private String url;
    private String website;

    public String getFormattedAddress() {
        return formattedAddress;
    }

    public String getPhone() {
        return phone;
    }

    public String getUrl() {
        return url;
    }

    public String getWebsite() {
        return website;
    }
}
