/*
 * Tests the guardian safety screen during a trip. It covers the Scared and emergency actions, the
 * check-in alarm and countdown, fall detection from the accelerometer, headset unplugging,
 * recognition of running, and calling or texting a guardian. Every test starts a trip with
 * Screen.onTrip and opens the Guardian activity. Results are read back through Screen.status and
 * from the default shared preferences. Robolectric shadows stand in for the alarm, sensor, power,
 * keyguard and notification services, Device.waitFor gives asynchronous calls up to ten seconds,
 * and the Screen helper is closed after each test.
 */
package com.priderel.vws.MyGuardian.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.priderel.vws.Device;
import com.priderel.vws.MyGuardian.Utils.BackgroundService;
import com.priderel.vws.R;
import java.util.Arrays;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class GuardianSafetyTest {

    /**
     * The test application must be the Guardian application class, or this cast fails when the
     * test class is built.
     */
    private final com.priderel.vws.MyGuardian.Utils.Guardian app = (com.priderel.vws.MyGuardian.Utils.Guardian) RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);

    /**
     * Sets the application's current location; the Scared test later passes null instead to leave
     * it unknown.
     */
    private void at(double lat, double lng) {
        Location here = new Location("gps");
        here.setLatitude(lat);
        here.setLongitude(lng);
        app.setMyLocation(here);
    }

    @After
    public void leave() {
        // Closing the helper after every test keeps its state from reaching the next one.
        Screen.close();
    }

    @Test
    public void scaredAlertsTheGuardiansAndSetsTheCheckIn() throws Exception {
        // Guardians are passed as number&name strings, and the returned trip id is what
        // Screen.status looks up.
        String trip = Screen.onTrip("919811100002&Ravi");
        at(30.861, 77.111);
        Guardian screen = Screen.open().get();
        assertEquals("Scared?", Screen.navTitle(screen, 0));
        Screen.tapNav(screen, 0);
        assertTrue(Screen.dialogText().contains(app.getString(R.string.alert_dialog)));
        // Confirming Scared sets the trip to nervous and user_status to status_nervous, and
        // schedules a check-in alarm between four and five minutes ahead.
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Device.waitFor(() -> "nervous".equals(Screen.status(trip)));
        assertEquals("nervous", Screen.status(trip));
        assertEquals("status_nervous", pref.getString("user_status", ""));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        long in = alarms.peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis();
        assertTrue(in > 4 * 60000 && in < 5 * 60000);

        // With no known location, the same action on a fresh trip gives status request instead of
        // nervous.
        app.setMyLocation(null);
        String other = Screen.onTrip("919811100002&Ravi");
        Screen.tapNav(screen, 0);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Device.waitFor(() -> "request".equals(Screen.status(other)));
        assertEquals("request", Screen.status(other));
    }

    @Test
    public void unansweredCheckInAlarmRaisesTheAlert() throws Exception {
        String trip = Screen.onTrip("919811100002&Ravi");
        at(30.861, 77.111);
        ActivityController<Guardian> screen = Screen.open();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Firing the check-in alarm starts the screen with alarmReceived, and delivering that
        // intent shows the countdown.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        PowerManager.WakeLock awake = ShadowPowerManager.getLatestWakeLock();
        Intent woke = Device.started();
        assertTrue(woke.getBooleanExtra("alarmReceived", false));
        Screen.deliver(screen, woke);
        assertNotNull(Screen.countdown());
        // Left unanswered, the countdown switches current_mode to 2 and the trip to
        // triggered_alert, and by then the wake lock is released.
        Device.waitFor(() -> pref.getInt("current_mode", 1) == 2);
        Device.waitFor(() -> "triggered_alert".equals(Screen.status(trip)));
        assertEquals(2, pref.getInt("current_mode", 1));
        assertEquals("triggered_alert", Screen.status(trip));
        assertFalse(awake.isHeld());
    }

    @Test
    public void aSecondCheckReplacesTheFirst() throws Exception {
        String trip = Screen.onTrip("919811100002&Ravi");
        at(30.861, 77.111);
        ActivityController<Guardian> screen = Screen.open();
        // Two identical check-in requests must leave one countdown dialog showing, not two.
        Screen.deliver(screen, new Intent(app, Guardian.class).putExtra("areYouOk", "ping"));
        Screen.deliver(screen, new Intent(app, Guardian.class).putExtra("areYouOk", "ping"));
        int shown = 0;
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.findViewById(R.id.timer) != null) shown++;
        assertEquals(1, shown);
        Device.waitFor(() -> pref.getInt("current_mode", 1) == 2);
        Device.waitFor(() -> "triggered_alert".equals(Screen.status(trip)));
        Device.settle();
        // The server counts the trip's alerts as it takes one more: the app's one and this.
        assertEquals(2, Screen.post("nervous", "trip_id", trip, "type", "check", "location", "0&0", "csrf_token", "c1").getInt("alerts"));
    }

    @Test
    public void emergencyDialsAndIAmSafeEndsTheAlert() throws Exception {
        String trip = Screen.onTrip("919811100002&Ravi");
        at(30.861, 77.111);
        Guardian screen = Screen.open().get();
        // Nav item 2 is the emergency action; the decor view is drawn into a bitmap while its
        // dialog is open, so a drawing failure fails the test.
        Screen.tapNav(screen, 2);
        assertTrue(Screen.dialogText().contains(app.getString(R.string.emergency_dialog)));
        View drawn = screen.getWindow().getDecorView();
        drawn.draw(new Canvas(Bitmap.createBitmap(drawn.getWidth(), drawn.getHeight(), Bitmap.Config.ARGB_8888)));
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = Device.started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:100", call.getDataString());
        assertEquals(2, pref.getInt("current_mode", 0));
        Device.waitFor(() -> "I am safe now".equals(Screen.navTitle(screen, 2)) && "emergency".equals(Screen.status(trip)));
        assertEquals("emergency", Screen.status(trip));
        assertEquals("I am safe now", Screen.navTitle(screen, 2));
        assertEquals(app.getColor(R.color.colorPrimary), ((ColorDrawable) screen.findViewById(R.id.hello11).getBackground()).getColor());

        // Tapping the same item again asks for confirmation of safety; yes returns current_mode to
        // 1, the status to normal and user_status to status_normal.
        Screen.tapNav(screen, 2);
        assertTrue(Screen.dialogText().contains(app.getString(R.string.ok_string)));
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, pref.getInt("current_mode", 0));
        Device.waitFor(() -> "normal".equals(Screen.status(trip)) && !"I am safe now".equals(Screen.navTitle(screen, 2)));
        assertEquals("normal", Screen.status(trip));
        assertEquals("status_normal", pref.getString("user_status", ""));

        // With country_enum 0, the alternative emergency dialog appears and no call is started,
        // yet current_mode still becomes 2.
        pref.edit().putString("country_enum", "0").commit();
        Screen.tapNav(screen, 2);
        assertTrue(Screen.dialogText().contains(app.getString(R.string.emergency_dialog_alt)));
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(Device.started());
        assertEquals(2, pref.getInt("current_mode", 0));
    }

    @Test
    public void fallSeenByTheAccelerometerAsksIfAllIsWell() throws Exception {
        Screen.onTrip("919811100002&Ravi");
        // Opened with mode 1, the screen offers fall watching, but with no accelerometer present
        // no listener is registered.
        ActivityController<Guardian> screen = Screen.open(new Intent(app, Guardian.class).putExtra("mode", 1));
        SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
        trackDrops();
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // After an accelerometer is added and mode 1 is delivered again, ticking the watch box
        // registers the screen as its listener.
        shadowOf(sensors).addSensor(acc);
        Screen.deliver(screen, new Intent(app, Guardian.class).putExtra("mode", 1));
        trackDrops();
        assertTrue(shadowOf(sensors).hasListener(screen.get()));
        // A batch with no low reading shows nothing; a near free-fall reading at index 20 opens
        // the countdown, which areYouOk dismisses.
        feel(sensors, acc, 0);
        assertNull(Screen.countdown());
        feel(sensors, acc, 20);
        Screen.countdown().findViewById(R.id.areYouOk).performClick();

        // With the process marked cached, a fall posts notification 100 instead of a dialog, and
        // its content intent reopens the countdown.
        ActivityManager.RunningAppProcessInfo behind = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, new String[]{app.getPackageName()});
        behind.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) screen.get().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(behind));
        feel(sensors, acc, 30);
        assertNull(Screen.countdown());
        NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Screen.deliver(screen, shadowOf(shadowOf(notes).getNotification(100).contentIntent).getSavedIntent());
        assertNotNull(Screen.countdown());

        int shown = ShadowDialog.getShownDialogs().size();
        // A mode 0 intent ends fall watching: no new dialog offers the watch box, the listener is
        // removed and the keyguard lock is enabled.
        Screen.deliver(screen, new Intent(app, Guardian.class).putExtra("mode", 0).putExtra("display", "message"));
        for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
            assertNull(d.findViewById(R.id.shake_check));
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        assertTrue(shadowOf(keyguard.newKeyguardLock("check")).isEnabled());
    }

    @Test
    public void fallWatchEndsWithTheScreen() throws Exception {
        Screen.onTrip("919811100002&Ravi");
        ActivityController<Guardian> screen = Screen.open(new Intent(app, Guardian.class).putExtra("mode", 1));
        SensorManager sensors = (SensorManager) screen.get().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        trackDrops();
        assertTrue(shadowOf(sensors).hasListener(screen.get()));
        // Closing the helper and destroying the activity must unregister the sensor listener.
        Screen.close();
        screen.stop().destroy();
        assertFalse(shadowOf(sensors).hasListener(screen.get()));
    }

    /** Ticks "Watch for falls" in the dialog a trip start shows, and presses Ok. */
    private static void trackDrops() {
        // Assumes the watch dialog is the latest one shown; the cast to the support AlertDialog
        // fails otherwise.
        Dialog ask = ShadowDialog.getLatestDialog();
        ((CheckBox) ask.findViewById(R.id.shake_check)).setChecked(true);
        ((android.support.v7.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A batch of 49 accelerometer readings at rest (9.8), the one at index low near free fall (0 for none). */
    private static void feel(SensorManager sensors, Sensor acc, int low) {
        // Sends indices 1 to 49; index low gets a vector of magnitude about 1.6 instead of 9.8, so
        // low 0 sends only resting readings.
        for (int i = 1; i < 50; i++)
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues(i == low ? new float[]{0.5f, 1f, 1.2f} : new float[]{0, 0, 9.8f}).build());
    }

    @Test
    public void headsetUnpluggedDuringTheTripAsksIfAllIsWell() throws Exception {
        Screen.onTrip("919811100002&Ravi");
        ActivityController<Guardian> screen = Screen.open();
        // Plugging in (state 1) starts nothing, while unplugging (state 0) during a trip starts
        // the screen, which shows a countdown.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.started());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        Screen.deliver(screen, Device.started());
        TextView left = Screen.countdown().findViewById(R.id.timer);
        Device.waitFor(() -> left.getText().length() > 0);
        // Answering stops the countdown: three seconds later the timer text is unchanged and
        // current_mode is still 1.
        Screen.countdown().findViewById(R.id.areYouOk).performClick();
        assertNull(Screen.countdown());
        shadowOf(Looper.getMainLooper()).idle();
        String shown = left.getText().toString();
        Device.settle();
        assertEquals(shown, left.getText().toString());
        assertEquals(1, pref.getInt("current_mode", 0));

        // Once the trip has ended and trip_id has left the preferences, unplugging starts nothing.
        shadowOf(screen.get()).clickMenuItem(R.id.end_trip);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Device.waitFor(() -> !pref.contains("trip_id"));
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(Device.started());
    }

    /** Hands what the recogniser saw to the app, as Google's host does, and runs the service it starts. */
    private Intent recognised(DetectedActivity... seen) throws Exception {
        // Skips started services until LocationIntent and runs its onHandleIntent directly; if no
        // such service was started, the loop ends in a NullPointerException.
        ActivityRecognition.ActivityRecognitionApi.deliver(new ActivityRecognitionResult(Arrays.asList(seen)));
        Intent handed;
        while (!(handed = shadowOf(app).getNextStartedService()).getComponent().getClassName().equals(LocationIntent.class.getName())) ;
        Robolectric.buildService(LocationIntent.class, handed).create().get().onHandleIntent(handed);
        return Device.started();
    }

    @Test
    public void runningDuringAWalkingTripAsksIfAllIsWell() throws Exception {
        Screen.onTrip("919811100002&Ravi");
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // On foot at 90 together with running at 75 asks for a ping; running alone at 90, still,
        // on foot with still, or running at 60 do not.
        Intent ask = recognised(new DetectedActivity(DetectedActivity.ON_FOOT, 90), new DetectedActivity(DetectedActivity.RUNNING, 75));
        assertEquals("ping", ask.getStringExtra("areYouOk"));
        assertNull(recognised(new DetectedActivity(DetectedActivity.RUNNING, 90)));
        assertNull(recognised(new DetectedActivity(DetectedActivity.STILL, 90)));
        assertNull(recognised(new DetectedActivity(DetectedActivity.ON_FOOT, 85), new DetectedActivity(DetectedActivity.STILL, 15)));
        assertNull(recognised(new DetectedActivity(DetectedActivity.RUNNING, 60)));
        // With High sensitivity, running at 60 is still ignored under transport_mode 5 but asks
        // for a ping under transport_mode 4.
        pref.edit().putString("pref_trigger_sensitivity", "High").putInt("transport_mode", 5).commit();
        assertNull(recognised(new DetectedActivity(DetectedActivity.RUNNING, 60)));
        pref.edit().putInt("transport_mode", 4).commit();
        assertEquals("ping", recognised(new DetectedActivity(DetectedActivity.RUNNING, 60)).getStringExtra("areYouOk"));
    }

    @Test
    public void tappingAGuardianCallsOrTextsThem() throws Exception {
        // Two guardians give two companion views, each labelled with its name's first letter; the
        // leading 91 is dropped from numbers that are dialled or texted.
        Screen.onTrip("919811100002&Ravi", "919811100003&Asha");
        Guardian screen = Screen.open().get();
        ViewGroup holder = screen.findViewById(R.id.companion_holder);
        Device.waitFor(() -> holder.getChildCount() == 2);
        assertEquals("R", ((TextView) holder.getChildAt(0)).getText().toString());
        holder.getChildAt(0).performClick();
        // The positive answer calls the tapped guardian, and the negative answer opens a text to
        // them.
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        Intent call = Device.started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9811100002", call.getDataString());
        holder.getChildAt(1).performClick();
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        Intent text = Device.started();
        assertEquals("sms:9811100003", text.getDataString());
        assertEquals(Intent.ACTION_VIEW, text.getAction());
    }
}
