/*
 * A city for restaurant search, kept in Realm with an id, a name and a country. It is also
 * Serializable, so the same object can be handed between screens.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class RestaurantCity extends RealmObject implements Serializable {

    /**
     * Primary key: Realm stores at most one city per id.
     */
    @PrimaryKey
    private String id;
    private String name;
    private String country;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
