/*
 * Keeps an accommodation request in Realm. Gson annotations map the camelCase fields to snake_case
 * JSON keys, so date_from, date_to and the three counts keep the server's spelling. Dates are
 * text, counts are ints that read 0 when unset, and every field can be set.
 */
package com.privilix.privilix.entities.message;

import com.google.gson.annotations.SerializedName;

import io.realm.RealmObject;

/**
 * Accommodation request sent from the congress form; keys of IContract.ILocation.
 */
public class LocationForChat extends RealmObject {

    /**
     * Both dates are raw strings; their order is not checked here.
     */
    @SerializedName("date_from")
    private String dateFrom;
    @SerializedName("date_to")
    private String dateTo;
    /**
     * Persons, rooms and stars are ints, so a missing value and an explicit 0 look the same once
     * read.
     */
    @SerializedName("number_of_persons")
    private int numberOfPersons;
    @SerializedName("number_of_rooms")
    private int numberOfRooms;
    @SerializedName("number_of_stars")
    private int numberOfStars;
    /**
     * Has no annotation, so "wishes" is used as the JSON key.
     */
    private String wishes;
    /**
     * Written as "event_name" but read from either "event_name" or "name"; if both keys are
     * present, the one Gson reads last wins.
     */
    @SerializedName(value = "event_name", alternate = {"name"})
    private String name;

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

    public int getNumberOfPersons() {
        return numberOfPersons;
    }

    public void setNumberOfPersons(int numberOfPersons) {
        this.numberOfPersons = numberOfPersons;
    }

    public int getNumberOfRooms() {
        return numberOfRooms;
    }

    public void setNumberOfRooms(int numberOfRooms) {
        this.numberOfRooms = numberOfRooms;
    }

    public int getNumberOfStars() {
        return numberOfStars;
    }

    public void setNumberOfStars(int numberOfStars) {
        this.numberOfStars = numberOfStars;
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
