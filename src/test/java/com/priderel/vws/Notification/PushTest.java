/*
 * Feeds pushes to whichever service the manifest declares for the messaging event, then checks
 * what the notification manager holds or which screen was started. VWS and Notification payloads
 * post notifications that open their own screens. A myGuardian push is posted as a notification,
 * or goes straight to the guardian screen when that screen is current. Payloads of an unknown
 * type, or with missing fields, produce nothing. The token handler stores each new token and marks
 * it sent only once a user_id is known.
 */
package com.priderel.vws.Notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import com.priderel.vws.Device;
import com.priderel.vws.MyGuardian.Utils.Guardian;
import com.priderel.vws.ShooliniNotification.ShooliniNotification;
import com.priderel.vws.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * The application object is cast to its own class, which is what offers setCurrentActivity.
     */
    private final Guardian app = (Guardian) RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /** Hands a push to the messaging service the manifest declares, as Google's host app would. */
    private Notification push(String... extras) throws Exception {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        // The service is resolved from the manifest by the messaging action, and get(0) throws if
        // none is declared.
        String service = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        for (int k = 0; k < extras.length; k += 2) event.putExtra(extras[k], extras[k + 1]);
        // Clearing first makes get(0) this push's notification, and an empty list means the push
        // posted none.
        manager.cancelAll();
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), event.setClassName(app, service)).create().startCommand(0, 1);
        return shadowOf(manager).getAllNotifications().isEmpty() ? null : shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * Builds the payload fields the handlers read, with the message set to "About " followed by
     * the title. Title and image are pasted in unescaped, so they must hold no double quote or
     * backslash.
     */
    private static String data(String type, String title, String image) {
        return "{\"type\":\"" + type + "\",\"title\":\"" + title + "\",\"message\":\"About " + title + "\",\"is_background\":false,"
                + "\"image\":\"" + image + "\",\"timestamp\":\"2024-01-01 10:00:00\"}";
    }

    /**
     * Checks the shown text and the screen the tap opens, then returns the tap's intent so callers
     * can check its extras.
     */
    private static Intent opens(Notification n, Class<?> screen, String text) {
        assertEquals(text, String.valueOf(n.extras.get(Notification.EXTRA_TEXT)));
        Intent i = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    @Test
    public void vwsAndNotificationPushesAreShown() throws Exception {
        Notification vws = push("data", data("VWS", "Fees", ""));
        assertEquals("Fees", vws.extras.get(Notification.EXTRA_TITLE));
        assertEquals("About Fees", opens(vws, WebViewActivity.class, "About Fees").getStringExtra("message"));
        // The image is a stub server URL, so the notification carries a big picture.
        Notification note = push("data", data("Notification", "Exams", System.getProperty("vws.server") + "/images/exams.png"));
        assertNotNull(note.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("About Exams", opens(note, ShooliniNotification.class, "About Exams").getStringExtra("message"));
    }

    @Test
    public void guardianPushIsNotifiedOrBringsUpTheGuardianScreen() throws Exception {
        // No guardian screen is current yet, so the push becomes a notification whose
        // DISPLAY_MESSAGE intent carries push_type on to the screen.
        Notification n = push("data", "{\"type\":\"myGuardian\"}", "alert", "Meera asks you to watch her trip", "push_type", "WATCH_REQUEST", "trip_id", "5");
        Intent i = opens(n, com.priderel.vws.MyGuardian.Activity.Guardian.class, "Meera asks you to watch her trip");
        assertEquals("DISPLAY_MESSAGE", i.getAction());
        assertEquals("WATCH_REQUEST", i.getStringExtra("push_type"));
        // The activity is only built, not created, but marking it current is enough to switch the
        // service to starting the screen.
        app.setCurrentActivity(Robolectric.buildActivity(com.priderel.vws.MyGuardian.Activity.Guardian.class).get());
        // Here the text comes under gcm.notification.body and reaches the screen as the alert
        // extra.
        assertNull(push("data", "{\"type\":\"myGuardian\"}", "gcm.notification.body", "Meera reached home", "trip_id", "5"));
        Intent started = Device.started();
        assertEquals("DISPLAY_MESSAGE", started.getAction());
        assertEquals("Meera reached home", started.getStringExtra("alert"));
        assertEquals("5", started.getStringExtra("trip_id"));
    }

    @Test
    public void pushesTheCodeCannotReadShowNothing() throws Exception {
        assertNull(push("data", data("Unknown", "Fees", "")));
        // A VWS payload with a title but without the message and the other fields data() supplies.
        assertNull(push("data", "{\"type\":\"VWS\",\"title\":\"Fees\"}"));
        assertNull(Device.started());
    }

    @Test
    public void newTokenIsStoredAndSentByTheApplication() throws Exception {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
        Robolectric.buildService(FirebaseIntegration.class, new Intent().putExtra("token", "tok-1")).create().startCommand(0, 1);
        assertEquals("tok-1", app.getSharedPreferences("default", 0).getString("FCM_TOKEN", null));
        assertEquals("tok-1", pref.getString("push_token", null));
        // With no user_id stored, the token is kept but not sent.
        Device.settle();
        assertFalse(pref.getBoolean("is_token_pushed", false));
        pref.edit().putString("user_id", "1").commit();
        // Once a user_id exists, a new token is both stored and sent, and is_token_pushed is set.
        Robolectric.buildService(FirebaseIntegration.class, new Intent().putExtra("token", "tok-2")).create().startCommand(0, 1);
        Device.waitFor(() -> pref.getBoolean("is_token_pushed", false));
        assertTrue(pref.getBoolean("is_token_pushed", false));
    }
}
