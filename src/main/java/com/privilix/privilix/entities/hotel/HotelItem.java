/*
 * Plain Gson-filled hotel model that is not stored in Realm. It is Serializable, and so are its
 * rating, image and room group lists, so it can travel between screens. Missing JSON keys leave
 * objects and lists null and numbers at zero.
 */
package com.privilix.privilix.entities.hotel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A hotel of the search results: where it is, its stars (star_rating, in tenths: 40 is four
 * stars), guests' rating, photos and room types.
 */
public class HotelItem implements Serializable {

    private String id;
    private String hotel_id;
    private String name;
    private String kind;
    private String clean_address;
    private String hotelpage;
    /**
     * Doubles with no null state: a hotel sent without coordinates reads 0.0, 0.0, which is a real
     * point on the map.
     */
    private double latitude;
    private double longitude;
    /**
     * Divide by ten for stars: 45 gives 4.5 and 0 means no rating was sent.
     */
    private int star_rating;
    private HotelItemRating rating;
    /**
     * Null rather than empty when the JSON has no images, so check for null before looping.
     */
    private ArrayList<HotelItemImage> images;
    /**
     * Same null rule as images applies when room_groups is absent.
     */
    private ArrayList<HotelItemRoomGroup> room_groups;

    public String getId() {
        return id;
    }

    public String getHotel_id() {
        return hotel_id;
    }

    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    public String getClean_address() {
        return clean_address;
    }

    public String getHotelpage() {
        return hotelpage;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getStar_rating() {
        return star_rating;
    }

    public HotelItemRating getRating() {
        return rating;
    }

    public ArrayList<HotelItemImage> getImages() {
        return images;
    }

    public ArrayList<HotelItemRoomGroup> getRoom_groups() {
        return room_groups;
    }
}
