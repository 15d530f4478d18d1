/*
 * Keeps a booked hotel room's details in Realm so the booking can be shown in chat. The fields are
 * snake_case with no annotations, so a name-based mapper uses the same spellings as keys. Prices
 * and dates stay as text, the number of adults is an int, and the children's ages are packed into
 * a single string. Every field can be set.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

/**
 * Hotel room booked from the hotel search; children holds the ages separated by commas.
 */
public class HotelRateForChat extends RealmObject {

    private String hotel_name;
    private String hotel_address;
    private String room_name;
    /**
     * Price as text; the currency or format is whatever the caller supplied.
     */
    private String room_price;
    /**
     * Check-in and check-out are strings; nothing here checks that check-out comes after check-in.
     */
    private String checkin;
    private String checkout;
    /**
     * Reads 0 when never set.
     */
    private int adults;
    /**
     * Splitting "5,12" on commas gives two children, aged 5 and 12; the number of children is the
     * number of parts. An empty string split on commas gives one empty part, not zero.
     */
    private String children;

    public String getHotel_name() {
        return hotel_name;
    }

    public void setHotel_name(String hotel_name) {
        this.hotel_name = hotel_name;
    }

    public String getHotel_address() {
        return hotel_address;
    }

    public void setHotel_address(String hotel_address) {
        this.hotel_address = hotel_address;
    }

    public String getRoom_name() {
        return room_name;
    }

    public void setRoom_name(String room_name) {
        this.room_name = room_name;
    }

    public String getRoom_price() {
        return room_price;
    }

    public void setRoom_price(String room_price) {
        this.room_price = room_price;
    }

    public String getCheckin() {
        return checkin;
    }

    public void setCheckin(String checkin) {
        this.checkin = checkin;
    }

    public String getCheckout() {
        return checkout;
    }

    public void setCheckout(String checkout) {
        this.checkout = checkout;
    }

    public int getAdults() {
        return adults;
    }

    public void setAdults(int adults) {
        this.adults = adults;
    }

    public String getChildren() {
        return children;
    }

    public void setChildren(String children) {
        this.children = children;
    }
}
