// Stand-in for Google Maps (play-services-maps) MarkerOptions: what a new marker starts with.
package com.google.android.gms.maps.model;

/**
 * Unlike Google Maps, only the position has a getter, and snippet, rotation and visibility cannot
 * be set.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    BitmapDescriptor icon;
    boolean draggable, flat;
    float anchorU = 0.5f, anchorV = 1f;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
