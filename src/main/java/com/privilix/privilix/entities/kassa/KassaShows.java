/*
 * A Serializable session with its start time as text, a list of formats, an int price range and a
 * widget URL. Only the prices can be changed after the object is built.
 */
package com.privilix.privilix.entities.kassa;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One session: its time, formats, prices and the ticket widget URL.
 */
public class KassaShows implements Serializable {

    private String datetime;
    private ArrayList<String> formats;
    /**
     * Nothing keeps minPrice at or below maxPrice; each setter changes one bound alone.
     */
    private int minPrice;
    private int maxPrice;
    /**
     * Getter only; null when the session came without a widget.
     */
    private String widget;

    public String getDatetime() {
        return datetime;
    }

    public ArrayList<String> getFormats() {
        return formats;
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

    public String getWidget() {
        return widget;
    }
}
