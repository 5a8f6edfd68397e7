// Stand-in for Google Play services places (play-services-places) Place: a place's position.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public class Place {
    private final LatLng latLng;

    public Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
