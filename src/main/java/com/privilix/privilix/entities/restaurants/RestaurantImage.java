/*
 * Wraps one image url, used for restaurant photos and tag icons.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

public class RestaurantImage implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
