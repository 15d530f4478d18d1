package com.privilix.privilix.entities.hotel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The ways a rate can be paid.
 */
public class HotelItemPaymentOptions implements Serializable {

    private ArrayList<HotelItemPaymentType> payment_types;

    public ArrayList<HotelItemPaymentType> getPayment_types() {
        return payment_types;
    }
}
