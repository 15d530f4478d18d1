package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * The baggage allowance of a flight segment: how many pieces, "0" when none is included.
 */
public class AviaTicketBaggage extends RealmObject implements Serializable {

    private String quantity;

    public String getQuantity() {
        return quantity;
    }
}
