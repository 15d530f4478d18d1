package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A city or region found by the hotel search; the ones the user picks are stored as recent
 * choices.
 */
public class HotelRegion extends RealmObject implements Serializable {

    @PrimaryKey
    private long id;
    private String name;
    private String country;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCountry() {
        return country;
    }
}
