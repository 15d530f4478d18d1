/*
 * Realm segment of the legacy search. setData copies another segment field by field. Afterwards
 * only the arrival fields and movementCount can change, so a segment can take a later arrival
 * while keeping its offer, direction and variant.
 */
package com.privilix.privilix.entities.awad;

import io.realm.RealmObject;

/**
 * A flight segment of the legacy ticket search: offer (f), direction (dirId "1" out, "2" back),
 * variant and arrival. movementCount is the number of changes merged into it.
 */
public class AviaTicket extends RealmObject {

    private String f;
    /**
     * Compared as text, so a direction arriving as a number rather than a string would not match
     * "1" or "2".
     */
    private String dirId;
    private String varintId;
    private String arrival_airport;
    private String arrival_city;
    private String arrival_date;
    private String arrival_terminal;
    private String arrival_city_code;
    /**
     * An int, so it reads 0 until setMovementCount is called; a segment never merged reports 0
     * changes.
     */
    private int movementCount;

    /**
     * Copies every field of the given segment.
     */
    public void setData(AviaTicket ticket) {
        // Reads the source through its getters, not its fields, because a managed Realm object
        // keeps its values behind accessor overrides and its own fields stay empty. A null ticket
        // throws NullPointerException at this first call.
        this.f = ticket.getF();
        this.dirId = ticket.getDirId();
        this.varintId = ticket.getVarintId();
        this.arrival_airport = ticket.getArrival_airport();
        this.arrival_city = ticket.getArrival_city();
        this.arrival_date = ticket.getArrival_date();
        this.arrival_terminal = ticket.getArrival_terminal();
        this.arrival_city_code = ticket.getArrival_city_code();
        // The count is copied too, so a copy of a merged segment keeps its number of changes;
        // AviaTicketSended has no such field.
        this.movementCount = ticket.getMovementCount();
    }

    public String getF() {
        return f;
    }

    public String getDirId() {
        return dirId;
    }

    public String getVarintId() {
        return varintId;
    }

    public String getArrival_airport() {
        return arrival_airport;
    }

    /**
     * The arrival setters and setMovementCount are the only changes possible after setData. Each
     * replaces one value and leaves the offer, direction and variant as they were.
     */
    public void setArrival_airport(String arrival_airport) {
        this.arrival_airport = arrival_airport;
    }

    public String getArrival_city() {
        return arrival_city;
    }

    public void setArrival_city(String arrival_city) {
        this.arrival_city = arrival_city;
    }

    public String getArrival_date() {
        return arrival_date;
    }

    public void setArrival_date(String arrival_date) {
        this.arrival_date = arrival_date;
    }

    public String getArrival_terminal() {
        return arrival_terminal;
    }

    public void setArrival_terminal(String arrival_terminal) {
        this.arrival_terminal = arrival_terminal;
    }

    public String getArrival_city_code() {
        return arrival_city_code;
    }

    public void setArrival_city_code(String arrival_city_code) {
        this.arrival_city_code = arrival_city_code;
    }

    public int getMovementCount() {
        return movementCount;
    }

    public void setMovementCount(int movementCount) {
        this.movementCount = movementCount;
    }
}
