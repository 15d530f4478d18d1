package com.privilix.privilix.entities.awad;

import java.io.Serializable;

import io.realm.RealmObject;

/**
 * The airline of a flight segment: its code, name, logo url and web site.
 */
public class AviaTicketAirline extends RealmObject implements Serializable {

    private String code;
    private String name;
    private String url;
    private String site;

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getSite() {
        return site;
    }
}
