/*
 * Carries everything known about one event in a single Serializable object: text details, price
 * range, images, genres and the venues where it runs. Cast, director, release date, thumbnail,
 * compilation, age limit, frames, genres and places have getters only, so they keep the values
 * they were built with. Dates, duration and rating are kept as received text, and nothing here
 * parses them. Prices and the age limit are ints.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;
import java.util.ArrayList;

import io.realm.RealmList;

/**
 * An event; ageRestriction and minPrice are -1 when unknown.
 */
public class KassaEvents implements Serializable {

    private String id;
    private String name;
    private String description;
    private String cast;
    private String director;
    private String country;
    /**
     * Duration, rating, release date and minDate are raw strings; sorting by them as text puts
     * "10" before "9", so parse them before ordering.
     */
    private String duration;
    private String rating;
    private String releaseDate;
    private String minDate;
    private String thumbnail;
    private String compilation;
    /**
     * Int fields read 0 when never set, so an object built without them shows 0, not the -1 used
     * for unknown.
     */
    private int ageRestriction;
    private int minPrice;
    /**
     * maxPrice has no marker of its own for unknown; only minPrice tells whether a price exists.
     */
    private int maxPrice;
    private ArrayList<String> frames;
    /**
     * A RealmList of plain strings in a class that is not a RealmObject; unmanaged, it works as an
     * ordinary list.
     */
    private RealmList<String> genres;
    /**
     * The venues of the event, each a KassaPlace with its own address, coordinates and rating.
     */
    private ArrayList<KassaPlace> places;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCast() {
        return cast;
    }

    public String getDirector() {
        return director;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getMinDate() {
        return minDate;
    }

    public void setMinDate(String minDate) {
        this.minDate = minDate;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCompilation() {
        return compilation;
    }

    public int getAgeRestriction() {
        return ageRestriction;
    }

    public int getMinPrice() {
        return minPrice;
    }

    public void setMinPrice(int minPrice) {
        this.minPrice = minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public void setMaxPrice(int maxPrice) {
        this.maxPrice = maxPrice;
    }

    public ArrayList<String> getFrames() {
        return frames;
    }

    public RealmList<String> getGenres() {
        return genres;
    }

    public ArrayList<KassaPlace> getPlaces() {
        return places;
    }
}
