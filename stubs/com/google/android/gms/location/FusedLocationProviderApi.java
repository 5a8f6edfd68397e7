// Stand-in for Google Play services location (play-services-location) FusedLocationProviderApi: the
// newest last fix of the framework's providers, and updates relayed from its LocationManager while
// the client is connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.HashMap;
import java.util.Map;

/**
 * This stub is a class, whereas the library's FusedLocationProviderApi is an interface whose
 * request and remove calls return a PendingResult.
 */
public class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

    static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        return newest(client.getContext());
    }

    /** The newest last fix of the framework's enabled providers, or null. */
    public static Location newest(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        for (String provider : lm.getProviders(true)) {
            Location l = lm.getLastKnownLocation(provider);
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    /**
     * The library throws IllegalStateException when the client is not connected. This stub
     * registers anyway and only drops fixes that arrive while the client is disconnected.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            public void onLocationChanged(Location location) {
                if (client.isConnected()) listener.onLocationChanged(location);
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };
        relays.put(listener, relay);
        LocationManager lm = manager(client);
        for (String provider : request.providers())
            if (lm.getAllProviders().contains(provider))
                lm.requestLocationUpdates(provider, request.getInterval(), 0f, relay, Looper.getMainLooper());
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) manager(client).removeUpdates(relay);
    }
}
