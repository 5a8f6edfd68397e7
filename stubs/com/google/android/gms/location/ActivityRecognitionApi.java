// Stand-in for Google Play services location (play-services-location) ActivityRecognitionApi. No
// recogniser runs here: whoever detects activities (the host, a test) hands each result to deliver(),
// which sends it through the PendingIntent last requested and not removed, as Google's host does.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import com.google.android.gms.common.api.GoogleApiClient;

public class ActivityRecognitionApi {
    private Context context;
    private PendingIntent target;

    public void requestActivityUpdates(GoogleApiClient client, long detectionIntervalMillis, PendingIntent callbackIntent) {
        context = client.getContext();
        target = callbackIntent;
    }

    public void removeActivityUpdates(GoogleApiClient client, PendingIntent callbackIntent) {
        if (callbackIntent.equals(target)) target = null;
    }

    public void deliver(ActivityRecognitionResult result) throws PendingIntent.CanceledException {
        if (target != null) target.send(context, 0, new Intent().putExtra(ActivityRecognitionResult.EXTRA, result));
    }
}
