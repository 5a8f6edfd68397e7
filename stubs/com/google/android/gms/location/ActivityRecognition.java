// Stand-in for Google Play services location (play-services-location) ActivityRecognition.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class ActivityRecognition {
    public static final Api API = new Api();
    public static final ActivityRecognitionApi ActivityRecognitionApi = new ActivityRecognitionApi();
}
