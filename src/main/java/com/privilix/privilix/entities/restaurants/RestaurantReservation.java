package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

/**
 * reservationType "afisha" asks for the SMS code before the booking is made.
 */
public class RestaurantReservation implements Serializable {

    private String reservationID;
    private String reservationType;

    public String getReservationID() {
        return reservationID;
    }

    public String getReservationType() {
        return reservationType;
    }
}
