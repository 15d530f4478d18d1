/*
 * Realm-stored, Serializable offer. It holds three strings and two ordered lists of
 * AviaTicketPart, each with a getter and a setter, so an offer can be loaded whole from JSON or
 * put together field by field.
 */
package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * An offer of the ticket search: the search and offer ids an order needs, the price currency and
 * the forward and backward variants.
 */
public class AviaTicketNew extends RealmObject implements Serializable {

    private String request_id;
    private String f_id;
    /**
     * Free text here, so formatting or converting a price is left to whoever reads it.
     */
    private String currency;
    private RealmList<AviaTicketPart> forward;
    private RealmList<AviaTicketPart> backward;

    public String getRequest_id() {
        return request_id;
    }

    public void setRequest_id(String request_id) {
        this.request_id = request_id;
    }

    public String getF_id() {
        return f_id;
    }

    public void setF_id(String f_id) {
        this.f_id = f_id;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public RealmList<AviaTicketPart> getForward() {
        return forward;
    }

    /**
     * Replaces the whole list reference and does not merge it with the entries held before.
     */
    public void setForward(RealmList<AviaTicketPart> forward) {
        this.forward = forward;
    }

    public RealmList<AviaTicketPart> getBackward() {
        return backward;
    }

    /**
     * Same rule as setForward: the old backward list is dropped, not merged.
     */
    public void setBackward(RealmList<AviaTicketPart> backward) {
        this.backward = backward;
    }
}
