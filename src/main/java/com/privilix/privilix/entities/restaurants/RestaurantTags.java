package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

/**
 * A tag of a restaurant; afishaID picks the local icon when there is no icon url.
 */
public class RestaurantTags implements Serializable {

    private String afishaID;
    private String name;
    private RestaurantImage icon;

    public String getAfishaID() {
        return afishaID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public RestaurantImage getIcon() {
        return icon;
    }

    public void setIcon(RestaurantImage icon) {
        this.icon = icon;
    }
}
