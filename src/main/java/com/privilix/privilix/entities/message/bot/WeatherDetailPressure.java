/*
 * Realm-persisted hourly pressure holding one mmHgAtm value as a string, with no conversion to a
 * number.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherDetailPressure extends RealmObject {

    private String mmHgAtm;

    public String getMmHgAtm() {
        return mmHgAtm;
    }

    public void setMmHgAtm(String mmHgAtm) {
        this.mmHgAtm = mmHgAtm;
    }
}
