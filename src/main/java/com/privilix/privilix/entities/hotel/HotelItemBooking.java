package com.privilix.privilix.entities.hotel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One hotel of a search results page with the rates available for the searched dates.
 */
public class HotelItemBooking implements Serializable {

    private HotelItem hotel;
    private ArrayList<HotelItemRates> rates;

    public HotelItem getHotel() {
        return hotel;
    }

    public ArrayList<HotelItemRates> getRates() {
        return rates;
    }
}
