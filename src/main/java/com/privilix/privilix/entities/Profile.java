/*
 * Gson reads the profile into these fields. Each SerializedName accepts both the server's
 * snake_case key and the camelCase field name, so JSON written in either spelling fills the same
 * field.
 */
package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user as read from GET /api/v1/profile and kept in AppStorage.
 */
public class Profile {

    @SerializedName(value = "first_name", alternate = {"firstName"})
    private String firstName;
    @SerializedName(value = "last_name", alternate = {"lastName"})
    private String lastName;
    private String email;
    /**
     * phoneUser is filled from either a phone key or a phoneUser key.
     */
    @SerializedName(value = "phone", alternate = {"phoneUser"})
    private String phoneUser;
    /**
     * email and token have no alternate names, so they are read only under those exact keys.
     */
    private String token;
    @SerializedName(value = "end_date", alternate = {"endDate"})
    private String endDate;

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneUser() {
        return phoneUser;
    }

    public String getToken() {
        return token;
    }

    public String getEndDate() {
        return endDate;
    }
}
