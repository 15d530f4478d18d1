/*
 * Realm-persisted city data shared by the daily and hourly forecasts. id is a primitive int and
 * reads 0 when absent. regionName and countryName have getters only, so they come from
 * deserialization and not from setters.
 */
package com.privilix.privilix.entities.message.bot;

import io.realm.RealmObject;

public class MessageBotWeatherCity extends RealmObject {

    private int id;
    private String name;
    private String regionName;
    private String countryName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getCountryName() {
        return countryName;
    }
}
