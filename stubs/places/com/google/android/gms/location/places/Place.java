// Stand-in for the legacy Places API's Place (play-services-places is not served): the place a
// place picker returns, by name and address.
package com.google.android.gms.location.places;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();
}
