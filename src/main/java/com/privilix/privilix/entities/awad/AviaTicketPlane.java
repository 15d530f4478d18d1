package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * The aircraft of a flight segment.
 */
public class AviaTicketPlane extends RealmObject implements Serializable {

    private String name;

    public String getName() {
        return name;
    }
}
