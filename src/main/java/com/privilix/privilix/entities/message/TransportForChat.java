/*
 * Realm-persisted transport order with a date, an event name and a transport class string.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Transport order; keys of IContract.ITransport.
 */
public class TransportForChat extends RealmObject {

    /**
     * Filled from the "date_from" key, not from "date".
     */
    @SerializedName("date_from")
    private String date;
    /**
     * Reads "event_name" or the alternate "name", the reverse of the congress booking types, and
     * writes "event_name".
     */
    @SerializedName(value = "event_name", alternate = {"name"})
    private String name;
    /**
     * The key is "class", which is a Java keyword and cannot be used as a field name.
     */
    @SerializedName("class")
    private String classTransport;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getClassTransport() {
        return classTransport;
    }

    public void setClassTransport(String classTransport) {
        this.classTransport = classTransport;
    }
}
