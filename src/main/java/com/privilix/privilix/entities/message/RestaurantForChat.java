/*
 * Realm-persisted restaurant booking whose field names contain underscores, so with default naming
 * Gson maps them to keys of the same name, such as "restaurant_name".
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * Restaurant table booked from the restaurant search.
 */
public class RestaurantForChat extends RealmObject {

    private String restaurant_name;
    private String restaurant_address;
    /**
     * guest, date and time are all plain strings; nothing here parses them, combines the date with
     * the time, or validates them.
     */
    private String guest;
    private String date;
    private String time;

    public String getRestaurant_name() {
        return restaurant_name;
    }

    public void setRestaurant_name(String restaurant_name) {
        this.restaurant_name = restaurant_name;
    }

    public String getRestaurant_address() {
        return restaurant_address;
    }

    public void setRestaurant_address(String restaurant_address) {
        this.restaurant_address = restaurant_address;
    }

    public String getGuest() {
        return guest;
    }

    public void setGuest(String guest) {
        this.guest = guest;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
