/*
 * A plain Serializable restaurant record, not a Realm object. It holds contact details, a verdict,
 * a rating, map coordinates, photos, tag groups and opening hours. AppStorage saves it as Gson
 * JSON under its viewed-restaurant key. Because it is Serializable, the whole object can also be
 * handed between screens.
 */
package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;
import java.util.ArrayList;

import io.realm.RealmList;

public class Restaurant implements Serializable {

    private String id;
    private String name;
    private String address;
    private String description;
    private String phone;
    private String site;
    private String verdict;
    /**
     * A primitive double defaults to 0.0 when the source has no value.
     */
    private double rating;
    /**
     * latitude and longitude default to 0.0 when not filled, so a missing coordinate cannot be
     * told apart from a real zero here.
     */
    private double latitude;
    private double longitude;
    /**
     * Read through isCreatedByAdmin(); this class has no setter for it.
     */
    private boolean isCreatedByAdmin;
    private ArrayList<RestaurantImage> photos;
    /**
     * A RealmList held by a non-Realm class is unmanaged and works as an ordinary in-memory list.
     */
    private RealmList<RestaurantTagsGroup> tagGroups;
    /**
     * One RestaurantWorkingHours entry per day, each with opens and closes strings.
     */
    private ArrayList<RestaurantWorkingHours> workingHours;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSite() {
        return site;
    }

    public String getVerdict() {
        return verdict;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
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

    public boolean isCreatedByAdmin() {
        return isCreatedByAdmin;
    }

    public ArrayList<RestaurantImage> getPhotos() {
        return photos;
    }

    public RealmList<RestaurantTagsGroup> getTagGroups() {
        return tagGroups;
    }

    public ArrayList<RestaurantWorkingHours> getWorkingHours() {
        return workingHours;
    }
}
