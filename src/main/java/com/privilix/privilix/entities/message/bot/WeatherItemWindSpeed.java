/*
 * Realm-persisted wind speed.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

/**
 * Wind speed: min and max for a day, ms for one hour.
 */
public class WeatherItemWindSpeed extends RealmObject {

    /**
     * The daily bounds are WeatherItemValue objects, so a day's maximum speed is read as
     * getMax().getMs(), while one hour's speed is the plain ms string of this object.
     */
    private WeatherItemValue min;
    private WeatherItemValue max;
    private String ms;

    public WeatherItemValue getMin() {
        return min;
    }

    public void setMin(WeatherItemValue min) {
        this.min = min;
    }

    public WeatherItemValue getMax() {
        return max;
    }

    public void setMax(WeatherItemValue max) {
        this.max = max;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }
}
