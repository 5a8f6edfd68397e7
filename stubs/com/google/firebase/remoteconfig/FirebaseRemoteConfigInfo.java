// Stand-in for Firebase remote config (firebase-config) FirebaseRemoteConfigInfo: the settings in use.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigInfo {
    FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public FirebaseRemoteConfigSettings getConfigSettings() {
        return settings;
    }
}
