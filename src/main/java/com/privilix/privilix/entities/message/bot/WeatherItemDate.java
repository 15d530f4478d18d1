package com.privilix.privilix.entities.message.bot;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * local is the city's local time; UTC the same moment in UTC, sent back for the detailed forecast.
 */
public class WeatherItemDate extends RealmObject {

    private String local;
    @SerializedName(value = "utc", alternate = {"UTC"})
    private String UTC;

    public String getLocal() {
        return local;
    }

    public String getUTC() {
        return UTC;
    }
}
