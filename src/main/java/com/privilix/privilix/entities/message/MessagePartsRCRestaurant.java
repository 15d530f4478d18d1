/*
 * Realm-persisted message part holding one RCRestaurantForChat link in the field restaurant, null
 * until setRestaurant stores one.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsRCRestaurant extends RealmObject {

    private RCRestaurantForChat restaurant;

    public RCRestaurantForChat getRestaurant() {
        return restaurant;
    }

    public void setRestaurant(RCRestaurantForChat restaurant) {
        this.restaurant = restaurant;
    }
}
