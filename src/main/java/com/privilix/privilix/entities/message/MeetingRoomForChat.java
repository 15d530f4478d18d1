/*
 * Holds a meeting-room reservation that Gson reads from an "rc_meeting_room_reservation" part and
 * Realm stores inside MessagePartsMeetingRoom; the date stays the raw string from the payload.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Meeting room reservation; keys of IContract.IMeetingRoom.
 */
public class MeetingRoomForChat extends RealmObject {

    private String date;
    /**
     * The JSON key is number_of_participants; when it is absent Gson leaves the int at 0.
     */
    @SerializedName("number_of_participants")
    private int numberOfParticipants;
    private String wishes;
    /**
     * Accepts either "event_name" or "name"; if both appear, the one read last wins, and Gson
     * writes the field back as "event_name".
     */
    @SerializedName(value = "event_name", alternate = {"name"})
    private String name;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getNumberOfParticipants() {
        return numberOfParticipants;
    }

    public void setNumberOfParticipants(int numberOfParticipants) {
        this.numberOfParticipants = numberOfParticipants;
    }

    public String getWishes() {
        return wishes;
    }

    public void setWishes(String wishes) {
        this.wishes = wishes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
