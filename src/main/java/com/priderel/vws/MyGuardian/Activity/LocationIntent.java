/*
 * Reacts to activity recognition results by prompting the user through the Guardian activity when
 * they start running. A result is handled only when Mode reports mode 1 and transport mode 4. A
 * generic on-foot result is narrowed to walking or running. The result is checked against a
 * confidence threshold from the trigger sensitivity preference and compared with the last activity
 * recorded in default shared preferences. The prompt fires only on a change into running, and the
 * recorded activity is then updated for the next comparison.
 */
package com.priderel.vws.MyGuardian.Activity;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.priderel.vws.MyGuardian.Utils.Mode;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Handles activity recognition results and asks the user if they are ok when they start running.
 */
public class LocationIntent extends IntentService {

    private Mode mode;

    public LocationIntent() {
        super("LocationIntentService");
    }

    @Override
    public void onHandleIntent(Intent intent) {
        // Mode is rebuilt for every intent, so each result sees the current settings.
        mode = new Mode(getApplication());
        // Only handle activity results in the matching mode and transport mode
        if (mode.getMode()==1 && mode.getTransportMode()==4 && ActivityRecognitionResult.hasResult(intent)) {
            ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);
            DetectedActivity activity = result.getMostProbableActivity();

            // get the correct run/walk activity
            if (activity.getType() == DetectedActivity.ON_FOOT) {
                // ON_FOOT does not say which of the two it is, so the specific entry is looked up;
                // with neither present the result is dropped without touching the stored activity.
                activity = walkingOrRunning(result.getProbableActivities());
                if (activity == null) return;
            }

            // Only interested in running and changes from running
            if (activity.getConfidence() >= confidenceThreshold()) {
                int currentActivity = activity.getType();

                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
                // Prompt the user when the activity has just changed to running
                if (activityChangedToRunning(currentActivity, sharedPref)) {
                    Intent i = new Intent(getApplicationContext(), Guardian.class);
                        Log.e("are u ok by Intent Serv","=====================================YES===========================");
                        i.putExtra("areYouOk","ping").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    getApplicationContext().startActivity(i);
                }
                // Record the latest activity regardless, as this is used to determine if the activity has changed
                updatePreviousActivity(currentActivity, sharedPref);

            }
        }
    }

    private DetectedActivity walkingOrRunning(List<DetectedActivity> detectedActivities) {
        DetectedActivity actualActivity = null;
        // Keeps the last walking or running entry with nonzero confidence in list order, not the
        // most confident one.
        for (DetectedActivity activity : detectedActivities) {
            if (activity.getType() == DetectedActivity.RUNNING || activity.getType() == DetectedActivity.WALKING) {
                if (activity.getConfidence() > 0) {
                    actualActivity = activity;
                }
            }
        }
        return actualActivity;
    }

    private int confidenceThreshold() {
        // Set thresholds for sensitivities
        int confidence;
        // Higher sensitivity means a lower bar: a running result with confidence 60 passes under
        // High (55) but not Medium (68) or Low (80); any unrecognised value falls to 68.
        String sensitivity = PreferenceManager.getDefaultSharedPreferences(this)
                .getString("pref_trigger_sensitivity", DropReceiver.MEDIUM_SENSITIVITY);
        switch (sensitivity) {
            case DropReceiver.LOW_SENSITIVITY:
                confidence = 80;
                break;
            case DropReceiver.HIGH_SENSITIVITY:
                confidence = 55;
                break;
            default:
                confidence = 68;
        }
        return confidence;
    }

    private boolean activityChangedToRunning(int currentActivity, SharedPreferences sharedPref) {
        // The stored value defaults to STILL, so the first running result ever seen prompts.
        return currentActivity == DetectedActivity.RUNNING && sharedPref.getInt("activity_recognition_result",
                DetectedActivity.STILL) != DetectedActivity.RUNNING;
    }

    private void updatePreviousActivity(int newActivity, SharedPreferences sharedPref) {
        int currentActivity = sharedPref.getInt("activity_recognition_result", DetectedActivity.STILL);
        // Writes only on a change; apply saves asynchronously.
        if (currentActivity != newActivity) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("activity_recognition_result", newActivity);
            editor.apply();
        }

    }
}
