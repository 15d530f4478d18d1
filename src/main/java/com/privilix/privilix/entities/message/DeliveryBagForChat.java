/*
 * Keeps the bag delivery details in Realm, and Gson annotations map its fields to JSON keys. Date,
 * address and comment use their Java names as keys; the contact person and the name are renamed.
 * All five fields can be read and set.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Delivery of the participant's bag; keys of IContract.IDeliveryBag.
 */
public class DeliveryBagForChat extends RealmObject {

    private String date;
    private String address;
    /**
     * Read from and written to JSON as "contact_person".
     */
    @SerializedName("contact_person")
    private String contactPerson;
    private String comment;
    /**
     * Written as "event_name" but read from either "event_name" or "name"; if both keys appear,
     * Gson keeps the one it reads last.
     */
    @SerializedName(value = "event_name", alternate = {"name"})
    private String name;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(String contactPerson) {
        this.contactPerson = contactPerson;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
