package com.privilix.privilix.entities.awad;

import io.realm.RealmObject;

/**
 * A route the user can pick: one forward variant, optionally one backward variant, and the ticket
 * to order or send to the concierge for them.
 */
public class AviaRouteNew extends RealmObject {

    private AviaTicketPart from;
    private AviaTicketPart to;
    private AviaTicketNew listSendedTicket;

    public AviaTicketPart getFrom() {
        return from;
    }

    public void setFrom(AviaTicketPart from) {
        this.from = from;
    }

    public AviaTicketPart getTo() {
        return to;
    }

    public void setTo(AviaTicketPart to) {
        this.to = to;
    }

    public AviaTicketNew getListSendedTicket() {
        return listSendedTicket;
    }

    public void setListSendedTicket(AviaTicketNew listSendedTicket) {
        this.listSendedTicket = listSendedTicket;
    }
}
