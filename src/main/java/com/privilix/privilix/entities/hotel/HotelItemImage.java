package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * A photo of a hotel.
 */
public class HotelItemImage implements Serializable {

    private String url;

    public String getUrl() {
        return url;
    }
}
