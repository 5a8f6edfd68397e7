// Stand-in for Google Play services location (play-services-location) DetectedActivity: a kind of
// activity and the confidence, 0 to 100, that the user is doing it.
package com.google.android.gms.location;

import java.io.Serializable;

public class DetectedActivity implements Serializable {
    public static final int ON_FOOT = 2;
    public static final int STILL = 3;
    public static final int WALKING = 7;
    public static final int RUNNING = 8;
    private final int type, confidence;

    public DetectedActivity(int type, int confidence) {
        this.type = type;
        this.confidence = confidence;
    }

    public int getType() {
        return type;
    }

    public int getConfidence() {
        return confidence;
    }
}
