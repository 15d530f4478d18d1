/*
 * Realm-persisted hourly humidity holding one percent value as a string; no numeric parsing
 * happens here.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherDetailHumidity extends RealmObject {

    private String percent;

    public String getPercent() {
        return percent;
    }

    public void setPercent(String percent) {
        this.percent = percent;
    }
}
