// Stand-in for Firebase remote config (firebase-config) FirebaseRemoteConfig. No config server is
// reached: values are the app's defaults, from the XML resource given to setDefaults (entry, key,
// value elements), and fetch and activateFetched complete at once with nothing new.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import com.google.android.gms.tasks.Task;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.xmlpull.v1.XmlPullParser;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final Map<String, String> defaults = new HashMap<>();
    private final FirebaseRemoteConfigInfo info = new FirebaseRemoteConfigInfo();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        info.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return info;
    }

    /** Read with the application's resources, as the real one gets them when the app starts. */
    public void setDefaults(int xmlResId) {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            XmlResourceParser xml = app.getResources().getXml(xmlResId);
            String key = null, value = null;
            for (int e = xml.next(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
                if (e == XmlPullParser.START_TAG && xml.getName().equals("key")) key = xml.nextText();
                else if (e == XmlPullParser.START_TAG && xml.getName().equals("value")) value = xml.nextText();
                else if (e == XmlPullParser.END_TAG && xml.getName().equals("entry") && key != null) {
                    defaults.put(key, value == null ? "" : value);
                    key = value = null;
                }
            }
            xml.close();
        } catch (Exception e) {
            throw new IllegalStateException("remote config defaults unreadable", e);
        }
    }

    public Task<Void> fetch(long cacheExpirationSeconds) {
        return new Task<>(true);
    }

    public boolean activateFetched() {
        return false;
    }

    public String getString(String key) {
        String value = defaults.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(String key) {
        return Arrays.asList("1", "true", "t", "yes", "y", "on").contains(getString(key).toLowerCase());
    }
}
