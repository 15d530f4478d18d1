package com.privilix.privilix.helpers;

import android.util.Base64;

/**
 * Authorization header values for the sign-in requests: HTTP Basic with the app's OAuth client id
 * and no secret. The same value is also a field, for callers that read it as a property.
 */
public class BaseAuthHelper {

    private static final String CLIENT_ID = "roscongress";

    public static final String baseHeaderForAuth =
            "Basic " + Base64.encodeToString((CLIENT_ID + ":").getBytes(), Base64.NO_WRAP);

    public static String getBaseHeaderForAuth() {
        return baseHeaderForAuth;
    }

    public static String getBaseHeaderForOther() {
        return baseHeaderForAuth;
    }
}
