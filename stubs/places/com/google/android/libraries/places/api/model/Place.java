// Stand-in for the Places SDK's Place (the served SDK does not compile here and has no Place.Type):
// a named place with its address, position and kinds.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Place {

    /** Kinds of place; only the one the app asks about. */
    public enum Type {
        AIRPORT
    }

    private final String name;
    private final String address;
    private final LatLng latLng;
    private final List<Type> types;

    Place(String name, String address, LatLng latLng, Type... types) {
        this.name = name;
        this.address = address;
        this.latLng = latLng;
        this.types = new ArrayList<>(Arrays.asList(types));
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public List<Type> getTypes() {
        return types;
    }
}
