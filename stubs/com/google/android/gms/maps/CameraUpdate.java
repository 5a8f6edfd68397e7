// Stand-in for Google Maps (play-services-maps) CameraUpdate: a camera move, made into a position on
// the map it is applied to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private final CameraPosition position;
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.position = position;
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    CameraPosition apply(GoogleMap map) {
        CameraPosition now = map.getCameraPosition();
        if (position != null) return position;
        // If the view has no size yet, fit keeps the current zoom, whereas the maps library throws
        // IllegalStateException.
        if (bounds != null) return map.fit(bounds, padding);
        return new CameraPosition(target != null ? target : now.target, Float.isNaN(zoom) ? now.zoom : zoom, now.tilt, now.bearing);
    }
}
