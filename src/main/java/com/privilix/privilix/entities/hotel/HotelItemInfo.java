package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * A named property of a rate (its meal or a search filter such as "has_internet") with its
 * Russian label.
 */
public class HotelItemInfo implements Serializable {

    private String name;
    private String ru_name;

    public String getName() {
        return name;
    }

    public String getRu_name() {
        return ru_name;
    }
}
