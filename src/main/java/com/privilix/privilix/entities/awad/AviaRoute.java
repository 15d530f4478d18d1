/*
 * Realm container joining an outbound AviaTicket, an optional return AviaTicket and a list of raw
 * AviaTicketSended segments. Each constructor covers one combination of these, and whatever it
 * does not take stays null.
 */
package com.privilix.privilix.entities.awad;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * A legacy route: the outbound ticket, the optional return ticket and the raw segments of both.
 */
public class AviaRoute extends RealmObject {

    private AviaTicket from;
    private AviaTicket to;
    private RealmList<AviaTicketSended> listSended;

    /**
     * Realm needs a public no-argument constructor to build managed instances; every field stays
     * null.
     */
    public AviaRoute() {
    }

    public AviaRoute(AviaTicket from) {
        this.from = from;
    }

    public AviaRoute(AviaTicket from, AviaTicket to) {
        this.from = from;
        this.to = to;
    }

    /**
     * One-way route with its raw segments: to stays null, so any reader of getTo must allow for
     * null.
     */
    public AviaRoute(AviaTicket from, RealmList<AviaTicketSended> listSended) {
        this.from = from;
        this.listSended = listSended;
    }

    public AviaRoute(AviaTicket from, AviaTicket to, RealmList<AviaTicketSended> listSended) {
        this.from = from;
        this.to = to;
        this.listSended = listSended;
    }

    public AviaTicket getFrom() {
        return from;
    }

    public AviaTicket getTo() {
        return to;
    }
}
