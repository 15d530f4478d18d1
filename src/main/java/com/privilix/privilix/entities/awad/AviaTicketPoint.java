package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * Departure or arrival of a flight segment: airport code, city and date.
 */
public class AviaTicketPoint extends RealmObject implements Serializable {

    private String airport_code;
    private String city;
    private String date;

    public String getAirport_code() {
        return airport_code;
    }

    public String getCity() {
        return city;
    }

    public String getDate() {
        return date;
    }
}
