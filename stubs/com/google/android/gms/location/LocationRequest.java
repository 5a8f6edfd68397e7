// Stand-in for Google Play services location (play-services-location) LocationRequest: the priority
// and intervals of wanted updates.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private int priority = 102;
    private long interval = 3600000, fastestInterval = 600000;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public long getInterval() {
        return interval;
    }

    public void setInterval(long millis) {
        interval = millis;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    public void setFastestInterval(long millis) {
        fastestInterval = millis;
    }

    /** High accuracy wants satellites; other priorities do with the network. */
    String[] providers() {
        return priority == PRIORITY_HIGH_ACCURACY
                ? new String[]{android.location.LocationManager.GPS_PROVIDER, android.location.LocationManager.NETWORK_PROVIDER}
                : new String[]{android.location.LocationManager.NETWORK_PROVIDER};
    }
}
