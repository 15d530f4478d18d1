/*
 * Holds the tickets of a "fly_tickets_v3" part, which Message.listOf reads either from a bare
 * array or from the "aviaTickets" key of an object.
 */
package com.privilix.privilix.entities.message;

import com.privilix.privilix.entities.awad.AviaTicketNew;

import io.realm.RealmList;
import io.realm.RealmObject;

public class MessagePartsAviaTicketNew extends RealmObject {

    private RealmList<AviaTicketNew> aviaTickets;

    public RealmList<AviaTicketNew> getAviaTickets() {
        return aviaTickets;
    }

    public void setAviaTickets(RealmList<AviaTicketNew> aviaTickets) {
        this.aviaTickets = aviaTickets;
    }
}
