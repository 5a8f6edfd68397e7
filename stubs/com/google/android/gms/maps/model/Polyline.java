// Stand-in for Google Maps (play-services-maps) Polyline: a line's state, kept on its map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {
    private final Collection<Polyline> map;
    private final List<LatLng> points;
    private final float width;
    private final int color;
    private final boolean geodesic;

    /** Added to, and removed from, its map's lines. */
    public Polyline(PolylineOptions o, Collection<Polyline> map) {
        this.map = map;
        points = new ArrayList<>(o.points);
        width = o.width;
        color = o.color;
        geodesic = o.geodesic;
        map.add(this);
    }

    public void remove() {
        map.remove(this);
    }
}
