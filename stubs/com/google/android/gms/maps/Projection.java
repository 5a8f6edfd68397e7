// Stand-in for Google Maps (play-services-maps) Projection: Web Mercator between map points and the
// map view's pixels, for one camera position, view size and padding (a tile 256 dp wide at zoom 0).
package com.google.android.gms.maps;

import android.graphics.Point;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final double scale, centreX, centreY;
    private final int screenX, screenY;

    /**
     * The camera's tilt and bearing are ignored here, unlike in the maps library, whose projection
     * follows them.
     */
    Projection(CameraPosition camera, int width, int height, int[] padding, float density) {
        scale = 256 * density * Math.pow(2, camera.zoom);
        centreX = x(camera.target.longitude) * scale;
        centreY = y(camera.target.latitude) * scale;
        screenX = padding[0] + (width - padding[0] - padding[2]) / 2;
        screenY = padding[1] + (height - padding[1] - padding[3]) / 2;
    }

    static double x(double longitude) {
        return (longitude + 180) / 360;
    }

    static double y(double latitude) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    static LatLng at(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(screenX + x(point.longitude) * scale - centreX),
                (int) Math.round(screenY + y(point.latitude) * scale - centreY));
    }

    /**
     * The library's fromScreenLocation is public and takes a Point; this one is package-private
     * and takes doubles.
     */
    LatLng fromScreenLocation(double px, double py) {
        return at((px - screenX + centreX) / scale, (py - screenY + centreY) / scale);
    }
}
