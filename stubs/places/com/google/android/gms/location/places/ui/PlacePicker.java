// Stand-in for the legacy Places API's place picker (play-services-places is not served): build()
// makes the intent that opens a picker, and getPlace() reads back the place the picker's result
// carries, as the extras "place_name" and "place_address".
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;

public final class PlacePicker {

    private static final String ACTION_PICK_PLACE = PlacePicker.class.getName() + ".PICK_PLACE";
    private static final String EXTRA_NAME = "place_name";
    private static final String EXTRA_ADDRESS = "place_address";

    private PlacePicker() {
    }

    /** The place in a picker's result, or null when it carries none. */
    public static Place getPlace(Context context, Intent intent) {
        if (intent == null || (!intent.hasExtra(EXTRA_NAME) && !intent.hasExtra(EXTRA_ADDRESS))) {
            return null;
        }
        final CharSequence name = intent.getCharSequenceExtra(EXTRA_NAME);
        final CharSequence address = intent.getCharSequenceExtra(EXTRA_ADDRESS);
        return new Place() {
            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static class IntentBuilder {

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
