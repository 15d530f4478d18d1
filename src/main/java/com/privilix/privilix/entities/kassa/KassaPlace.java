/*
 * Describes one venue: its name, address, metro, category, rating text, coordinates and whether it
 * has a show. Metro, category and existShow have getters only; the other fields can also be set.
 * Because it is Serializable, a venue can be written with the KassaEvents or KassaEventSession
 * that holds it.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;

/**
 * A venue; rating is a text such as "4.5", "0.0" when unrated.
 */
public class KassaPlace implements Serializable {

    private String id;
    private String name;
    private String address;
    private String metro;
    private String category;
    /**
     * Text, so ordering by rating needs parsing: "4.5" gives 4.5, and an unrated "0.0" gives 0.0,
     * which sorts below every rated place.
     */
    private String rating;
    /**
     * Both coordinates read 0.0 when never set, so a missing position looks the same as the point
     * 0,0.
     */
    private double latitude;
    private double longitude;
    /**
     * Defaults to false when never set; there is no setter.
     */
    private boolean existShow;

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

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getMetro() {
        return metro;
    }

    public String getCategory() {
        return category;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public boolean isExistShow() {
        return existShow;
    }
}
