/*
 * Holds one bookable room rate as read-only data: every field has only a getter, so nothing
 * outside can change a rate through this class. Because it is Serializable, Java serialization
 * also writes the meal, payment, cancellation and filter objects it holds, so those must be
 * serializable too.
 */
package com.privilix.privilix.entities.hotel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bookable rate of a hotel room: book_hash identifies it for the order.
 */
public class HotelItemRates implements Serializable {

    private String book_hash;
    private int room_group_id;
    private String room_name;
    /**
     * The price is text, so any comparison or sum needs parsing first.
     */
    private String rate_price;
    private HotelItemInfo meal;
    private HotelItemPaymentOptions payment_options;
    private HotelItemCancellationInfo cancellation_info;
    private ArrayList<HotelItemInfo> serp_filters;

    public String getBook_hash() {
        return book_hash;
    }

    public int getRoom_group_id() {
        return room_group_id;
    }

    public String getRoom_name() {
        return room_name;
    }

    public String getRate_price() {
        return rate_price;
    }

    public HotelItemInfo getMeal() {
        return meal;
    }

    public HotelItemPaymentOptions getPayment_options() {
        return payment_options;
    }

    public HotelItemCancellationInfo getCancellation_info() {
        return cancellation_info;
    }

    public ArrayList<HotelItemInfo> getSerp_filters() {
        return serp_filters;
    }
}
