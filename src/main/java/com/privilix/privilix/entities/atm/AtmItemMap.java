/*
 * Plain map item for the maps clustering utility. The cluster manager reads getPosition to place
 * the marker, getTitle for the name and getSnippet for the address shown under it.
 */
package com.privilix.privilix.entities.atm;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

/**
 * A map marker of the transfer screen.
 */
public class AtmItemMap implements ClusterItem {

    private String name;
    private String address;
    private LatLng mPosition;

    public String getName() {
        return name;
    }

    @Override
    public LatLng getPosition() {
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
