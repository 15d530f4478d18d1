/*
 * Realm-persisted beauty booking holding date, type and comment as plain strings, plus an event
 * name.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Beauty service booking; keys of IContract.IRCBeauty.
 */
public class RCBeautyForChat extends RealmObject {

    /**
     * Kept as the received string; no date parsing or validation happens here.
     */
    private String date;
    private String type;
    private String comment;
    /**
     * Gson accepts "name" or the alternate "event_name" when reading, but writes only "name".
     */
    @SerializedName(value = "name", alternate = {"event_name"})
    private String name;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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
