package com.privilix.privilix.entities.restaurants;

import java.io.Serializable;

/**
 * Opening hours of one week day, as "HH:mm" or "HH:mm:ss".
 */
public class RestaurantWorkingHours implements Serializable {

    private String opens;
    private String closes;

    public String getOpens() {
        return opens;
    }

    public String getCloses() {
        return closes;
    }
}
