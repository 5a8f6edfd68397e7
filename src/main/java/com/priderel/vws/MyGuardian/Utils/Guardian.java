package com.priderel.vws.MyGuardian.Utils;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import com.priderel.vws.MyGuardian.Handlers.AlarmBrodcastReciever;
import com.priderel.vws.MyGuardian.Handlers.HeadsetReceiver;

import org.json.JSONObject;

/**
 * The application: it keeps the last fix and the screen in front, runs the guardian's location
 * service, the trip alarm and the headset trigger, and sends the push token to the guardian server.
 */
public class Guardian extends Application {

    /** How long after "Scared?" the app asks again whether all is well. */
    private static final long ALARM_TIME_OUT = 5 * 60 * 1000;

    private Location myLocation;
    private Activity currentActivity;
    private final AlarmBrodcastReciever alarm = new AlarmBrodcastReciever();
    private HeadsetReceiver headsetReceiver;

    public Location getMyLocation() {
        return myLocation;
    }

    public void setMyLocation(Location myLocation) {
        this.myLocation = myLocation;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity currentActivity) {
        this.currentActivity = currentActivity;
    }

    public void clearCurrentActivity(Activity activity) {
        if (currentActivity == activity)
            currentActivity = null;
    }

    public void startLocationUpdates() {
        startService(new Intent(this, BackgroundService.class));
    }

    public void stopLocationUpdates() {
        stopService(new Intent(this, BackgroundService.class));
    }

    /** Rings when the trip should be over (duration_long seconds from now), once per trip. */
    public void setAlarm(boolean isWanderMode) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        if (pref.getBoolean("alarmSet", false))
            return;
        alarm.setTimerWithAddition(this, Long.parseLong(pref.getString("duration_long", "0")) * 1000);
        pref.edit().putBoolean("alarmSet", true).apply();
    }

    public void setAlarmTimeOut() {
        alarm.setTimerWithAddition(this, ALARM_TIME_OUT);
    }

    public void cancelAlarm() {
        alarm.cancelTimer();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("alarmSet", false).apply();
    }

    /** Asks whether all is well when a headset is unplugged during a trip. */
    public void registerTriggers() {
        if (headsetReceiver == null) {
            headsetReceiver = new HeadsetReceiver(this);
            registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        }
    }

    public void unregisterTriggers() {
        if (headsetReceiver != null) {
            unregisterReceiver(headsetReceiver);
            headsetReceiver = null;
        }
    }

    /** Sends the stored push token for the stored user, when both are there. */
    public void sendTokenToServer() {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        String token = pref.getString("push_token", null);
        String userId = pref.getString("user_id", null);
        if (token == null || userId == null)
            return;
        new TaskManager("", "token", new AsyncCallback() {
            @Override
            public void onTaskCompleted(String response) {
                try {
                    if (!new JSONObject(response).getBoolean("error"))
                        pref.edit().putBoolean("is_token_pushed", true).apply();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }).execute(token, userId);
    }

    /** Usage events of the guardian screens, written to the log. */
    public void sendTrackerData(String category, String action, String label, String value) {
        Log.d("Tracker", category + " " + action + " " + label + " " + value);
    }
}
