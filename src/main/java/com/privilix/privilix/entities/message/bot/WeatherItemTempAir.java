/*
 * Realm-persisted air temperature, linked from WeatherItemTemprature.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

/**
 * Air temperature: min, max and avg for a day, c for one hour.
 */
public class WeatherItemTempAir extends RealmObject {

    /**
     * The daily bounds are WeatherItemValue objects whose c string holds the figure, so a day's
     * minimum is read as getMin().getC(), while an hour's reading is the plain string in c below.
     */
    private WeatherItemValue min;
    private WeatherItemValue max;
    private WeatherItemValue avg;
    private String c;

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

    public WeatherItemValue getAvg() {
        return avg;
    }

    public void setAvg(WeatherItemValue avg) {
        this.avg = avg;
    }

    public String getC() {
        return c;
    }

    public void setC(String c) {
        this.c = c;
    }
}
