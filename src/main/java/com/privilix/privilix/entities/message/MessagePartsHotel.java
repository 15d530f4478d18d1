/*
 * Wraps the hotel rate parsed from a "hotels" part so Realm stores it with its message.
 */
package com.privilix.privilix.entities.message;

import io.realm.RealmObject;

public class MessagePartsHotel extends RealmObject {

    private HotelRateForChat rate;

    public HotelRateForChat getRate() {
        return rate;
    }

    public void setRate(HotelRateForChat rate) {
        this.rate = rate;
    }
}
