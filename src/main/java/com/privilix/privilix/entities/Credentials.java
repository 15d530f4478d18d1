package com.privilix.privilix.entities;

import com.google.gson.annotations.SerializedName;

/**
 * The OAuth token reply: the access token is valid for expires_in seconds from created_at (Unix
 * seconds). created_at defaults to the moment the reply was read when the server leaves it out;
 * a reply without expires_in never expires.
 */
public class Credentials {

    @SerializedName("access_token")
    private String accessToken;
    @SerializedName("refresh_token")
    private String refreshToken;
    @SerializedName("expires_in")
    private long expiresIn;
    @SerializedName("created_at")
    private long createdAt = System.currentTimeMillis() / 1000;

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public boolean isValidate() {
        if (accessToken == null || accessToken.isEmpty()) return false;
        return expiresIn <= 0 || System.currentTimeMillis() < (createdAt + expiresIn) * 1000;
    }

    public boolean isNotValidate() {
        return !isValidate();
    }
}
