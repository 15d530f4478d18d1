package com.privilix.privilix.entities;

import java.util.Date;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

/**
 * A place used in a transfer order, remembered so it can be picked again. isAirport marks places
 * that are airports.
 */
public class TransferItem extends RealmObject {

    @PrimaryKey
    private int id;
    private String name;
    private String address;
    private Date createdDate;
    private boolean isAirport;

    public TransferItem() {
    }

    public TransferItem(int id, String name, String address, Date createdDate) {
        this(id, name, address, createdDate, false);
    }

    public TransferItem(int id, String name, String address, Date createdDate, boolean isAirport) {
        this.id = id;
        this.name = name;
        this.address = address;
        this.createdDate = createdDate;
        this.isAirport = isAirport;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public boolean isAirport() {
        return isAirport;
    }
}
