package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * A photo of a room; src may hold a "{size}" placeholder for the wanted dimensions.
 */
public class HotelItemRoomImage implements Serializable {

    private String src;

    public String getSrc() {
        return src;
    }
}
