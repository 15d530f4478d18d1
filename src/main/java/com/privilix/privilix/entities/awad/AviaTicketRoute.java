/*
 * Read-only Realm segment filled from JSON, with no setters here. It and every nested object it
 * holds implement Serializable, so a whole segment with its airline, plane, points and baggage can
 * be serialized together.
 */
package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * One flight segment of a ticket variant.
 */
public class AviaTicketRoute extends RealmObject implements Serializable {

    private String flight_code;
    /**
     * A string, so totals across the segments of a variant need parsing first; a non-numeric value
     * fails only when a caller parses it.
     */
    private String price;
    private AviaTicketAirline airline;
    private AviaTicketPlane plane;
    /**
     * Departure and arrival share one type, each with an airport code, a city and a date string.
     */
    private AviaTicketPoint departure;
    private AviaTicketPoint arrival;
    /**
     * May be null when the JSON has no baggage object, so readers check it before asking for its
     * quantity.
     */
    private AviaTicketBaggage baggage;
    private String service_class;
    private String flight_time;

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

    public AviaTicketBaggage getBaggage() {
        return baggage;
    }

    /** "E" for economy, any other for business. */
    public String getService_class() {
        return service_class;
    }

    /** The flight's duration as the server words it. */
    public String getFlight_time() {
        return flight_time;
    }
}
