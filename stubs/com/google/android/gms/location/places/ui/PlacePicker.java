// Stand-in for Google Play services places (play-services-places) PlacePicker: opens
// PlacePickerActivity and reads the place it returns.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {
    public static class IntentBuilder {
        public Intent build(Activity activity) {
            return new Intent(activity, PlacePickerActivity.class);
        }
    }

    public static Place getPlace(Context context, Intent data) {
        return data == null || !data.hasExtra("lat") ? null
                : new Place(new LatLng(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lng", 0)));
    }
}
