package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * The guests' rating of a hotel.
 */
public class HotelItemRating implements Serializable {

    private double total;

    public double getTotal() {
        return total;
    }
}
