// Stand-in for Google Play services location (play-services-location) ActivityRecognitionResult: the
// activities detected at one moment, carried in an intent under EXTRA.
package com.google.android.gms.location;

import android.content.Intent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This stub's result is Serializable and travels as a serializable extra, whereas the library's
 * result is Parcelable.
 */
public class ActivityRecognitionResult implements Serializable {
    public static final String EXTRA = "com.google.android.gms.location.ActivityRecognitionResult";
    private final List<DetectedActivity> activities;

    public ActivityRecognitionResult(List<DetectedActivity> activities) {
        this.activities = new ArrayList<>(activities);
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && intent.getSerializableExtra(EXTRA) instanceof ActivityRecognitionResult;
    }

    public static ActivityRecognitionResult extractResult(Intent intent) {
        return hasResult(intent) ? (ActivityRecognitionResult) intent.getSerializableExtra(EXTRA) : null;
    }

    public List<DetectedActivity> getProbableActivities() {
        return activities;
    }

    public DetectedActivity getMostProbableActivity() {
        DetectedActivity most = null;
        for (DetectedActivity a : activities) if (most == null || a.getConfidence() > most.getConfidence()) most = a;
        return most;
    }
}
