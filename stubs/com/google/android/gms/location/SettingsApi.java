// Stand-in for Google Play services location (play-services-location) SettingsApi: the settings the
// requests need, checked against the framework LocationManager's providers.
package com.google.android.gms.location;

import android.location.LocationManager;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import java.util.List;

public class SettingsApi {
    /** SUCCESS when a wanted provider is on, RESOLUTION_REQUIRED when one exists but is off. */
    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = FusedLocationProviderApi.manager(client);
        List<String> all = lm.getAllProviders();
        boolean exists = false, on = false;
        for (LocationRequest r : request.requests)
            for (String provider : r.providers())
                if (all.contains(provider)) {
                    exists = true;
                    on |= lm.isProviderEnabled(provider);
                }
        int code = on ? LocationSettingsStatusCodes.SUCCESS
                : exists ? LocationSettingsStatusCodes.RESOLUTION_REQUIRED : LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE;
        return new PendingResult<>(new LocationSettingsResult(code));
    }
}
