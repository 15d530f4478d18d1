/*
 * Realm-persisted message part whose field restaurants holds a single RestaurantForChat link, not
 * a list; it is null until set.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsRestaurant extends RealmObject {

    private RestaurantForChat restaurants;

    public RestaurantForChat getRestaurants() {
        return restaurants;
    }

    public void setRestaurants(RestaurantForChat restaurants) {
        this.restaurants = restaurants;
    }
}
