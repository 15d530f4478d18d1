package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * One flight segment of a ticket variant.
 */
public class AviaTicketRoute extends RealmObject implements Serializable {

    private String flight_code;
    private String price;
    private AviaTicketAirline airline;
    private AviaTicketPlane plane;
    private AviaTicketPoint departure;
    private AviaTicketPoint arrival;

    public String getFlight_code() {
        return flight_code;
    }

    public String getPrice() {
        return price;
    }

    public AviaTicketAirline getAirline() {
        return airline;
    }

    public AviaTicketPlane getPlane() {
        return plane;
    }

    public AviaTicketPoint getDeparture() {
        return departure;
    }

    public AviaTicketPoint getArrival() {
        return arrival;
    }
}
