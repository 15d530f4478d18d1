/*
 * Realm-persisted daily humidity whose percent field is a WeatherItemRange of min, max and avg
 * strings, not a single number.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherItemHumidity extends RealmObject {

    private WeatherItemRange percent;

    public WeatherItemRange getPercent() {
        return percent;
    }

    public void setPercent(WeatherItemRange percent) {
        this.percent = percent;
    }
}
