package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * An airport, or a city with all its airports (is_airport false), found by the airport search.
 * The ones the user picks are stored as recent choices.
 */
public class Airport extends RealmObject implements Serializable {

    @PrimaryKey
    private String code;
    private String rus_name;
    private String city_code;
    private String city_rus_name;
    private String country_rus_name;
    private boolean is_airport;

    public String getCode() {
        return code;
    }

    public String getRus_name() {
        return rus_name;
    }

    public String getCity_code() {
        return city_code;
    }

    public String getCity_rus_name() {
        return city_rus_name;
    }

    public String getCountry_rus_name() {
        return country_rus_name;
    }

    public boolean isIs_airport() {
        return is_airport;
    }
}
