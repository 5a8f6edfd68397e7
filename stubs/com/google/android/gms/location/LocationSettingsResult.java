// Stand-in for Google Play services location (play-services-location) LocationSettingsResult.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public class LocationSettingsResult {
    private final Status status;

    LocationSettingsResult(int statusCode) {
        status = new Status(statusCode);
    }

    public Status getStatus() {
        return status;
    }
}
