/*
 * Mutable map item for the maps clustering utility. The caller sets a name, a label and a
 * position, and the cluster manager reads them back through getTitle, getSnippet and getPosition.
 */
package com.privilix.privilix.entities.hotel;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A hotel marker on the map: the hotel's name as title and its price label as snippet.
 */
public class HotelItemMap implements ClusterItem {

    private String name;
    private String address;
    private LatLng mPosition;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Whatever string is passed here becomes the marker's snippet through getSnippet.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Returns the same object as getPosition; both read mPosition.
     */
    public LatLng getmPosition() {
        return mPosition;
    }

    public void setmPosition(LatLng mPosition) {
        this.mPosition = mPosition;
    }

    @Override
    public LatLng getPosition() {
        // Null until setmPosition is called, so the position must be set before the item is added
        // to a cluster manager.
        return mPosition;
    }

    @Override
    public String getTitle() {
        return name;
    }

    @Override
    public String getSnippet() {
        return address;
    }
}
