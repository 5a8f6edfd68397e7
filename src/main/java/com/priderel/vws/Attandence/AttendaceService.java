/*
 * Tracks the device's position while the service runs and republishes each fix inside the app as a
 * local broadcast. onCreate gets the system LocationManager and registers two listeners, one for
 * GPS and one for the network provider. Each listener copies the fix it receives and checks
 * whether it came from a mock source. It then passes either the real fix or a fixed placeholder to
 * broadcastLocation. Updates stop when onDestroy unregisters both listeners. Receivers listen for
 * the "FOUND_LOCATION" action and read the Location from the "LOCATION_HERE" extra.
 */
package com.priderel.vws.Attandence;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class AttendaceService extends Service {
    private static final String TAG = "SUNNY => ";
    private LocationManager mLocationManager = null;
    /**
     * Passed to requestLocationUpdates as the minimum time between updates, in milliseconds.
     * LOCATION_DISTANCE is the minimum movement between updates, in metres.
     */
    private static final int LOCATION_INTERVAL = 10;
    private static final float LOCATION_DISTANCE = 5;
    private static boolean isLocationChanged = true;

    /**
     * Index 0 serves GPS and index 1 the network provider, and onCreate registers them by those
     * indexes.
     */
    LocationListener[] mLocationListeners = new LocationListener[]{
            new LocationListener(LocationManager.GPS_PROVIDER),
            new LocationListener(LocationManager.NETWORK_PROVIDER)
    };

    /**
     * Returning null refuses binding, so the service can only be used by starting it.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onCreate() {
        Log.e(TAG, "onCreate");
        initializeLocationManager();
        // Each provider is registered in its own try block. A missing permission or a provider
        // absent on the device then skips only that provider, and the other one still registers.
        try {
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[0]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "gps provider does not exist " + ex.getMessage());
        }
        try {
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, LOCATION_INTERVAL, LOCATION_DISTANCE,
                    mLocationListeners[1]);
        } catch (SecurityException ex) {
            Log.i(TAG, "fail to request location update, ignore", ex);
        } catch (IllegalArgumentException ex) {
            Log.d(TAG, "network provider does not exist, " + ex.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        super.onDestroy();
        if (mLocationManager != null) {
            // Each removal is wrapped separately, so a failure on one listener does not leave the
            // other registered.
            for (LocationListener mLocationListener : mLocationListeners) {
                try {
                    mLocationManager.removeUpdates(mLocationListener);
                } catch (Exception ex) {
                    Log.i(TAG, "fail to remove location listners, ignore", ex);
                }
            }
        }

        Log.e("Async Service", "Destroying the service");
    }

    private void initializeLocationManager() {
        Log.e(TAG, "initializeLocationManager");
        // The manager is fetched once from the application context and reused afterwards.
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    // Broadcasts the location locally as "FOUND_LOCATION"
    private void broadcastLocation(Location currLocation) {
        // The timestamp is formatted only for the log; the Intent carries just the Location, so
        // the receiver reads the time from it. LocalBroadcastManager delivers the Intent only to
        // receivers registered in this app's process.
        Log.e("LOCATION CHANGED", "FOUND");
        Intent foundLocation = new Intent("FOUND_LOCATION");
        foundLocation.putExtra("LOCATION_HERE", currLocation);
        SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd' T 'HH:mm:ss.SSSZ", Locale.getDefault());
        Log.e("ANSWER SERVICE => ", date.format(currLocation.getTime()));
        LocalBroadcastManager.getInstance(this).sendBroadcast(foundLocation);
    }

    private class LocationListener implements android.location.LocationListener {
        /**
         * Holds a copy of the latest fix. set() copies the fields, so the stored value is
         * independent of the Location object passed in.
         */
        Location mLastLocation;

        public LocationListener(String provider) {
            Log.e(TAG, "LocationListener " + provider);
            // Starts as an empty Location tagged with the provider name until the first update
            // arrives.
            mLastLocation = new Location(provider);
        }

        @Override
        public void onLocationChanged(Location location) {
            Log.e(TAG, "onLocationChanged: " + location);
            mLastLocation.set(location);
            isLocationChanged = true;
            // A mocked location is replaced by a fixed placeholder position
            if (isMockLocationOn(getApplicationContext(), location)) {
                Location loc = new Location("GPS_PROVIDER");
                loc.setLatitude(-69.6354);
                loc.setLongitude(0.0000);
                broadcastLocation(loc);
            } else {
                broadcastLocation(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.e(TAG, "onProviderDisabled: " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.e(TAG, "onProviderEnabled: " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            Log.e(TAG, "onStatusChanged: " + provider);
        }
    }


    /**
     * Below API 18 no per-fix flag exists, so the global developer setting decides: any value
     * other than "0" marks every fix as mocked. From API 18 on, each fix reports itself whether a
     * mock provider produced it.
     */
    private Boolean isMockLocationOn(Context context, Location location) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return !Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION).equals("0");
        } else {
            return location.isFromMockProvider();
        }
    }
}
