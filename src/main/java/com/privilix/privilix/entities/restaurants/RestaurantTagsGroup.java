/*
 * A plain Serializable group made of a type label and its tags. Each tag carries a name and an
 * optional icon.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of a restaurant's tags, such as "Кухни" or "Дополнительные".
 */
public class RestaurantTagsGroup implements Serializable {

    private String type;
    /**
     * A plain ArrayList, unlike the Realm-backed tag list of RestaurantListTags.
     */
    private ArrayList<RestaurantTags> tags;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<RestaurantTags> getTags() {
        return tags;
    }

    public void setTags(ArrayList<RestaurantTags> tags) {
        this.tags = tags;
    }
}
