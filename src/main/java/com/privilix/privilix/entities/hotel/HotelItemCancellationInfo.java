package com.privilix.privilix.entities.hotel;

import java.io.Serializable;

/**
 * Cancellation terms of a rate; free_cancellation_before is set when it can be cancelled free.
 */
public class HotelItemCancellationInfo implements Serializable {

    private String free_cancellation_before;

    public String getFree_cancellation_before() {
        return free_cancellation_before;
    }
}
