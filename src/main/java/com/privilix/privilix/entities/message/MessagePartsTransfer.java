/*
 * Holds a transfer order as Realm-persisted fields and turns it back into JSON with
 * getJsonContent. Gson reads the fields using the keys in the SerializedName annotations, and
 * getJsonContent writes those same keys. A Gson-read object and its JSON output therefore agree on
 * names, such as "flight" for route and "cradle" for child2Seat.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import io.realm.RealmObject;

/**
 * A transfer order sent to the chat; the wire keys are those of IContract.ITransfer.
 */
public class MessagePartsTransfer extends RealmObject {

    private String date;
    private String from;
    private String to;
    @SerializedName("flight")
    private String route;
    /**
     * These counts are primitive ints, so they default to 0 when the key is absent; getJsonContent
     * always writes them, so an absent count goes out as 0.
     */
    @SerializedName("numberOfPassengers")
    private int passengerCount;
    @SerializedName("baggageAmount")
    private int baggageCount;
    @SerializedName("childSeat")
    private boolean childSeat;
    private boolean booster;
    @SerializedName("cradle")
    private boolean child2Seat;
    private String comment;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getRoute() {
        return route;
    }

    public void setRoute(String route) {
        this.route = route;
    }

    public int getPassengerCount() {
        return passengerCount;
    }

    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public int getBaggageCount() {
        return baggageCount;
    }

    public void setBaggageCount(int baggageCount) {
        this.baggageCount = baggageCount;
    }

    public boolean isChildSeat() {
        return childSeat;
    }

    public void setChildSeat(boolean childSeat) {
        this.childSeat = childSeat;
    }

    public boolean isBooster() {
        return booster;
    }

    public void setBooster(boolean booster) {
        this.booster = booster;
    }

    public boolean isChild2Seat() {
        return child2Seat;
    }

    public void setChild2Seat(boolean child2Seat) {
        this.child2Seat = child2Seat;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Builds a new JSONObject on each call. org.json's put drops a key whose value is null, so an
     * unset String field is left out, while the ints and booleans are always written. For example,
     * passengerCount 2, booster false and comment null give "numberOfPassengers":2 and
     * "booster":false, with no "comment" key.
     */
    public JSONObject getJsonContent() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("date", date);
            obj.put("from", from);
            obj.put("to", to);
            obj.put("flight", route);
            obj.put("numberOfPassengers", passengerCount);
            obj.put("baggageAmount", baggageCount);
            obj.put("childSeat", childSeat);
            obj.put("booster", booster);
            obj.put("cradle", child2Seat);
            obj.put("comment", comment);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
