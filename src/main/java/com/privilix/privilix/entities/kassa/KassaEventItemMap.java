/*
 * Adapts a place to the map clustering library. As a ClusterItem, its position, title and snippet
 * are what the clusterer and markers read, and these come from mPosition, name and address.
 */
package com.privilix.privilix.entities.kassa;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A place marker on the map; address holds "м.<metro>*<rating>", read back by the info window.
 */
public class KassaEventItemMap implements ClusterItem {

    private LatLng mPosition;
    private String name;
    private String address;

    /**
     * Same field as getmPosition; both return null until setmPosition is called.
     */
    @Override
    public LatLng getPosition() {
        return mPosition;
    }

    @Override
    public String getTitle() {
        return name;
    }

    /**
     * The snippet is the packed metro-and-rating string, not a street address.
     */
    @Override
    public String getSnippet() {
        return address;
    }

    public LatLng getmPosition() {
        return mPosition;
    }

    public void setmPosition(LatLng position) {
        this.mPosition = position;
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
}
