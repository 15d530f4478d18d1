package com.privilix.privilix.entities.hotel;

import io.realm.RealmObject;

/**
 * The booking the server created for a hotel rate; uid names the order to pay.
 */
public class HotelOrderBooking extends RealmObject {

    private String uid;
}
