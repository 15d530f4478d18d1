package com.privilix.privilix.entities.awad;

import io.realm.RealmObject;

/**
 * A raw segment of a legacy route, kept as it is sent to the concierge.
 */
public class AviaTicketSended extends RealmObject {

    private String f;
    private String dirId;
    private String varintId;
    private String arrival_airport;
    private String arrival_city;
    private String arrival_date;
    private String arrival_terminal;
    private String arrival_city_code;

    /**
     * Copies the segment's fields.
     */
    public void setData(AviaTicket ticket) {
        this.f = ticket.getF();
        this.dirId = ticket.getDirId();
        this.varintId = ticket.getVarintId();
        this.arrival_airport = ticket.getArrival_airport();
        this.arrival_city = ticket.getArrival_city();
        this.arrival_date = ticket.getArrival_date();
        this.arrival_terminal = ticket.getArrival_terminal();
        this.arrival_city_code = ticket.getArrival_city_code();
    }
}
