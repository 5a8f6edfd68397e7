/*
 * Drives the guardian screen end to end against the stub server. Screen.trip and Screen.step
 * create and move Meera's trips, watch requests arrive as pushes through the messaging service,
 * and each answer is checked by asking the server which trips it lists for the guardian's number.
 * The first test refuses one request and accepts another, follows the walker's pin live, dials her
 * and cancels. The second lets the screen find two trips by itself, lists them and follows the one
 * picked. The default preferences carry the login the screen reads and the count and mode it
 * writes, and @After closes the screen so no timer reaches the next test.
 */
package com.priderel.vws.MyGuardian.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import com.google.android.gms.maps.model.Marker;
import com.priderel.vws.Device;
import com.priderel.vws.Notification.FirebaseNotificationService;
import com.priderel.vws.R;
import java.util.List;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GuardianWatchTest {

    /**
     * Used both ways: the tests write validated_number and csrf_token for the screen to read, and
     * read back guardian_count, current_mode and watching_route_id that the screen writes.
     */
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /** A push from the MyGuardian server handed to the messaging service, which brings it to the screen. */
    private static void push(ActivityController<Guardian> screen, String... extras) {
        // The messaging service routes on this JSON's type field, and PushTest shows that
        // myGuardian is the type sent to the guardian screen.
        Intent event = new Intent().putExtra("data", "{\"type\":\"myGuardian\"}");
        // Extras come as name, value pairs, so an odd count throws on extras[k + 1].
        for (int k = 0; k < extras.length; k += 2) event.putExtra(extras[k], extras[k + 1]);
        Robolectric.buildService(FirebaseNotificationService.class, event).create().startCommand(0, 1);
        // The service starts the guardian screen with an intent, and this hands that intent to the
        // screen already open, as singleTask delivery would.
        Screen.deliver(screen, Device.started());
    }

    /** Whether the map shows the watched walker at this latitude. */
    private static boolean pinAt(Guardian screen, double lat) {
        // Reads the map's private markers list by reflection. Exact double equality works because
        // the server and this literal parse the same decimal text.
        for (Marker m : ReflectionHelpers.<List<Marker>>getField(screen.getMMap(), "markers"))
            if ("Current location".equals(m.getTitle()) && m.getPosition().latitude == lat) return true;
        return false;
    }

    /** Whether the server took this guardian's answer: the trip accepted, or no longer listed (refused). */
    private static boolean answered(String number, String tripId) {
        try {
            JSONArray trips = Screen.watched(number);
            for (int i = 0; i < trips.length(); i++)
                if (trips.getJSONObject(i).getString("trip_id").equals(tripId)) return trips.getJSONObject(i).getInt("is_accepted") == 1;
            // A trip that is not listed counts as answered, since the server drops a refused trip.
            // Any failure gives false, so a waiting caller keeps polling.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @After
    public void leave() {
        Screen.close();
    }

    @Test
    public void acceptedWatchIsFollowedLiveUntilCancelled() throws Exception {
        String me = "919811100021";
        // The number is stored with a plus sign and spaces, but the test expects the answers under
        // the bare digits in me, so the screen has to reduce it to those digits.
        pref.edit().putString("validated_number", "+91 98111 00021").putString("csrf_token", "c1").commit();
        // Two trips name this guardian. The first is refused and the second accepted, so two
        // distinct trip ids show which answer went where.
        String refused = Screen.trip(me + "&Ravi").getString("trip_id");
        String trip = Screen.trip(me + "&Ravi").getString("trip_id");
        // Two steps leave 30.862 as the last known position, which the pin must show once
        // following starts.
        Screen.step(trip, "30.861", "77.111");
        Screen.step(trip, "30.862", "77.112");
        ActivityController<Guardian> screen = Screen.open();
        Guardian g = screen.get();

        push(screen, "alert", "Meera asks you to watch her trip", "push_type", "WATCH_REQUEST", "trip_id", refused);
        assertTrue(Screen.dialogText().contains("Meera asks you to watch her trip"));
        // The negative button refuses, and the trip should then drop out of the server's listing
        // for me.
        Screen.answer(DialogInterface.BUTTON_NEGATIVE);
        Device.waitFor(() -> answered(me, refused));
        push(screen, "alert", "Meera asks again", "push_type", "WATCH_REQUEST", "trip_id", trip);
        Screen.answer(DialogInterface.BUTTON_POSITIVE);
        // After the acceptance, guardian_count is 1 because the refused trip is no longer counted.
        Device.waitFor(() -> answered(me, trip) && pref.getInt("guardian_count", 0) == 1);
        assertEquals(1, Screen.watched(me).length());
        assertEquals(1, Screen.watched(me).getJSONObject(0).getInt("is_accepted"));

        shadowOf(g).clickMenuItem(R.id.view_guardians);
        // With one watched trip, view_guardians goes straight to following it, in mode 3, without
        // the name list the second test sees.
        assertEquals(3, pref.getInt("current_mode", 0));
        Button call = g.findViewById(R.id.call_companion);
        assertEquals("Call Meera", call.getText().toString());
        Device.waitFor(() -> pinAt(g, 30.862));
        assertTrue(pinAt(g, 30.862));
        Screen.step(trip, "30.865", "77.115");
        Device.waitFor(() -> pinAt(g, 30.865));
        assertTrue(pinAt(g, 30.865));
        // isShown and a positive height together check that the button is really laid out, not
        // just present in the tree.
        assertTrue(call.isShown() && call.getHeight() > 0);
        call.performClick();
        Intent dial = Device.started();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        // The dialled number is the phone that Meera's position updates carry in Screen.step, not
        // the guardian's own number.
        assertEquals("tel:919811100001", dial.getDataString());

        shadowOf(g).clickMenuItem(R.id.cancel_guardian);
        assertEquals(0, pref.getInt("current_mode", 0));
        Screen.step(trip, "30.868", "77.118");
        Device.settle();
        // After the cancel, a later step must not move the pin, so live following has stopped.
        assertFalse(pinAt(g, 30.868));
    }

    @Test
    public void watchesFoundByThePollAreListedAndThePickedOneIsFollowed() throws Exception {
        String me = "919811100022";
        // The number is already bare digits here, unlike the first test.
        pref.edit().putString("validated_number", me).putString("csrf_token", "c1").commit();
        Screen.trip(me + "&Ravi");
        String second = Screen.trip(me + "&Ravi").getString("trip_id");
        Screen.step(second, "30.871", "77.121");
        Screen.step(second, "30.872", "77.122");
        ActivityController<Guardian> screen = Screen.open();
        Guardian g = screen.get();
        // No push is sent. The screen itself comes to count both trips, even though neither has
        // been answered yet.
        Device.waitFor(() -> pref.getInt("guardian_count", 0) == 2);
        assertEquals(2, pref.getInt("guardian_count", 0));

        push(screen, "alert", "Meera reached home");
        assertTrue(Screen.dialogText().contains("Meera reached home"));
        // A plain alert with no push_type offers only the neutral button, and no way to accept.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).isShown());
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).isShown());

        shadowOf(g).clickMenuItem(R.id.view_guardians);
        // The name list is the first child of the dialog's custom view.
        ListView names = (ListView) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
        assertEquals(2, names.getAdapter().getCount());
        // Position 1 is the second trip, because the list follows the order in which the trips
        // were created.
        names.performItemClick(null, 1, 1);
        assertEquals(second, pref.getString("watching_route_id", ""));
        // Picking a trip also accepts it on the server and shows its last step, 30.872.
        Device.waitFor(() -> pinAt(g, 30.872) && answered(me, second));
        assertTrue(pinAt(g, 30.872));
        assertTrue(answered(me, second));
        // Cancels so that live following stops before @After closes the screen.
        shadowOf(g).clickMenuItem(R.id.cancel_guardian);
    }
}
