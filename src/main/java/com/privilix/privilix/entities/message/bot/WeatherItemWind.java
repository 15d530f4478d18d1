/*
 * Realm-persisted wind wrapper with a single speed link and no setter.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class WeatherItemWind extends RealmObject {

    private WeatherItemWindSpeed speed;

    public WeatherItemWindSpeed getSpeed() {
        return speed;
    }
}
