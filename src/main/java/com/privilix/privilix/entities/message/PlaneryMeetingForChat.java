/*
 * Realm-persisted congress event request: a date range, a location, an event name and a plenary
 * flag, read by Gson under the SerializedName keys.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Request to take part in a congress event; keys of IContract.IPlenary.
 */
public class PlaneryMeetingForChat extends RealmObject {

    /**
     * Both dates stay as the strings received; nothing here parses them or checks dateFrom against
     * dateTo.
     */
    @SerializedName("date_from")
    private String dateFrom;
    @SerializedName("date_to")
    private String dateTo;
    private String location;
    /**
     * Gson reads either "name" or "event_name" into this field but writes it back only as "name".
     */
    @SerializedName(value = "name", alternate = {"event_name"})
    private String name;
    /**
     * Read from "is_plenary"; a missing key leaves it false.
     */
    @SerializedName("is_plenary")
    private boolean plenary;

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isPlenary() {
        return plenary;
    }

    public void setPlenary(boolean plenary) {
        this.plenary = plenary;
    }
}
