package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A hotel found by the hotel search; the ones the user picks are stored as recent choices.
 */
public class Hotel extends RealmObject implements Serializable {

    @PrimaryKey
    private String id;
    private String name;
    private String region_name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRegion_name() {
        return region_name;
    }
}
