/*
 * Realm-persisted temperature wrapper with a single air link and no setter.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherItemTemprature extends RealmObject {

    private WeatherItemTempAir air;

    public WeatherItemTempAir getAir() {
        return air;
    }
}
