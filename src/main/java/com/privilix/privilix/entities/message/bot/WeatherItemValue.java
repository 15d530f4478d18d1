package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

/**
 * A value in degrees Celsius (c) or metres per second (ms).
 */
public class WeatherItemValue extends RealmObject {

    private String c;
    private String ms;

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
