package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A group of filter tags, kept under its name.
 */
public class RestaurantListTags extends RealmObject implements Serializable {

    @PrimaryKey
    private String name;
    private RealmList<RestaurantTag> tags;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RealmList<RestaurantTag> getTags() {
        return tags;
    }

    public void setTags(RealmList<RestaurantTag> tags) {
        this.tags = tags;
    }
}
