// Stand-in for Google Play services location (play-services-location) LocationSettingsRequest: the
// location requests whose settings are checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public class LocationSettingsRequest {
    final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) {
        this.requests = requests;
    }

    public static class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            requests.add(request);
            return this;
        }

        /** The resolution here is always the system's settings screen. */
        public Builder setAlwaysShow(boolean show) {
            return this;
        }

        /** Bluetooth scanning is no part of the framework's location settings. */
        public Builder setNeedBle(boolean needBle) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest(requests);
        }
    }
}
