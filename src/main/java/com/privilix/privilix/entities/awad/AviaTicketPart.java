package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmList;
import io.realm.RealmObject;

/**
 * One way of a ticket (forward or backward): a variant and its flight segments in order.
 */
public class AviaTicketPart extends RealmObject implements Serializable {

    private String variant_id;
    private RealmList<AviaTicketRoute> route;

    public String getVariant_id() {
        return variant_id;
    }

    public RealmList<AviaTicketRoute> getRoute() {
        return route;
    }
}
