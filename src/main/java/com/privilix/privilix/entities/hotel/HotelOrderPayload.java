package com.privilix.privilix.entities.hotel;

import io.realm.RealmObject;

/**
 * The booking request last sent for a hotel rate, kept while the payment runs.
 */
public class HotelOrderPayload extends RealmObject {

    private String book_hash;
}
