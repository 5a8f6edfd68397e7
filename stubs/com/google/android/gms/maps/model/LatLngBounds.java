// Stand-in for Google Maps (play-services-maps) LatLngBounds: the box around the points included.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest, northeast;

    private LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private double south = 90, west = 180, north = -90, east = -180;

        public Builder include(LatLng point) {
            south = Math.min(south, point.latitude);
            north = Math.max(north, point.latitude);
            // This takes a plain min and max, unlike the library, which may choose a box that
            // crosses the 180th meridian.
            west = Math.min(west, point.longitude);
            east = Math.max(east, point.longitude);
            return this;
        }

        public LatLngBounds build() {
            if (south > north) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
