/*
 * Realm-persisted daily pressure whose mmHgAtm field is a WeatherItemRange, giving min, max and
 * avg strings for the day.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherItemPressure extends RealmObject {

    private WeatherItemRange mmHgAtm;

    public WeatherItemRange getMmHgAtm() {
        return mmHgAtm;
    }

    public void setMmHgAtm(WeatherItemRange mmHgAtm) {
        this.mmHgAtm = mmHgAtm;
    }
}
