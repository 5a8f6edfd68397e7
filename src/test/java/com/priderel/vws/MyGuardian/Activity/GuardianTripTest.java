/*
 * Runs whole trips on the guardian map screen under Robolectric against the backend whose base URL
 * is the vws.server system property. Setup stores a signed-in user, enables GPS, registers a fake
 * contacts provider and places the device at a start point. open then builds the screen with the
 * background service created by hand and bound to it. Tests move the device with simulated GPS
 * readings and drive the contact picker and search screens, handing each started intent back to
 * the singleTask screen. They read progress from prefs and from the server's trip and guardian
 * endpoints, and behindBrokenGateway routes URL connections through a local proxy that answers 502
 * to test failure and resending.
 */
package com.priderel.vws.MyGuardian.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.priderel.vws.Device;
import com.priderel.vws.MyGuardian.Contacts.ContactActivity;
import com.priderel.vws.MyGuardian.Utils.BackgroundService;
import com.priderel.vws.R;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardianTripTest {
    /**
     * Digits-only numbers the two provider contacts are expected to be stored as: the first
     * contact's number, given without a country code, gains the 91 prefix, and the second's plus,
     * spaces and dash are dropped. The server is queried with them as guardian ids.
     */
    private static final String ASHA = "919811100002", KABIR = "919811100003";
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    private final LocationManager lm = app.getSystemService(LocationManager.class);
    /**
     * Assigned by open or directly by a test; deliver and start use it, so they need a built
     * screen.
     */
    private ActivityController<Guardian> screen;

    /** The phone's contacts. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // HAS_PHONE_NUMBER is "1" in both rows, so both contacts count as having a number.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.HAS_PHONE_NUMBER, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_ID});
            c.addRow(new Object[]{"1", "Asha", "98111 00002", 0});
            c.addRow(new Object[]{"1", "Kabir", "+91 98111-00003", 0});
            return c;
        }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void signedUpAtTheCampus() {
        pref.edit().putString("user_id", "1").putString("csrf_token", "c1").putString("username", "Meera")
                .putString("validated_number", "919811100001").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Registering under the contacts authority makes ContactsContract URIs resolve to the fake
        // provider.
        Robolectric.buildContentProvider(Contacts.class).create(ContactsContract.AUTHORITY);
        // Every test starts from this point, which is also the origin in the directions request of
        // the search test.
        fix(30.8605, 77.1170);
    }

    /**
     * Simulates one GPS reading. The clock is advanced two seconds before the time fields are
     * stamped, so successive readings carry later, distinct times. Idling the main looper
     * afterwards runs the listeners that received the reading.
     */
    private void fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen as the device does: the service the app starts is run, the one it binds is bound. */
    private Guardian open() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // Binding to the service's component returns this instance's binder, so the screen and the
        // test work with one service object.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(null));
        screen = Robolectric.buildActivity(Guardian.class).setup();
        // The first recorded entry must be the service start and the second the binding.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
        assertNotNull(shadowOf(app).getNextStartedService()); // started, then bound
        // Robolectric records a started service without running it, so onStartCommand is called by
        // hand with the intent the screen sent.
        service.onStartCommand(started, 0, 1);
        Guardian g = screen.get();
        // Returns only once the location picker is shown, so callers never act on a screen that is
        // still loading.
        Device.waitFor(() -> g.findViewById(R.id.location_picker).isShown());
        return g;
    }

    /** Hands an intent the app started for this singleTask screen back to it. */
    private void deliver(Intent intent) throws Exception {
        // newIntent hands the intent to the existing instance through onNewIntent, as a singleTask
        // activity receives a repeat start; resume then brings it back to the foreground.
        screen.newIntent(intent).resume();
        Device.settle();
    }

    /**
     * Depth-first search for the first TextView whose text equals text; returns null when none
     * matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Pans the map by sending down, two moves and up through the map view's touch dispatch,
     * starting at its centre and spread over 30 ms of event time; with dx -200 the moves land 100
     * then 200 pixels left of centre.
     */
    private void drag(Guardian g, float dx, float dy) {
        View map = g.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        float x = map.getWidth() / 2f, y = map.getHeight() / 2f;
        map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Start, then pick these guardians; returns the started trip's id. */
    private String start(Guardian g, String... guardians) throws Exception {
        Device.waitFor(() -> g.findViewById(R.id.start_trip).isEnabled());
        // Being enabled is not enough: the button must also be shown and laid out with a height,
        // so a user could tap it.
        assertTrue(g.findViewById(R.id.start_trip).isShown() && g.findViewById(R.id.start_trip).getHeight() > 0);
        g.findViewById(R.id.start_trip).performClick();
        // Pausing matches the screen going to the background while the picker opens.
        screen.pause();
        Intent contacts = Device.started();
        assertEquals(ContactActivity.class.getName(), contacts.getComponent().getClassName());
        ContactActivity c = Robolectric.buildActivity(ContactActivity.class, contacts).setup().get();
        // The picker is only used once a route duration has been stored.
        Device.waitFor(() -> pref.contains("duration_long"));
        for (String name : guardians) find(c.getWindow().getDecorView(), name).performClick();
        find(c.getWindow().getDecorView(), "Add").performClick();
        // A stored trip id marks the server accepting the trip; the intent started next must carry
        // mode 1 and is handed back to the screen.
        Device.waitFor(() -> pref.contains("trip_id"));
        Intent nav = Device.started();
        assertEquals(1, nav.getIntExtra("mode", 0));
        deliver(nav);
        TextView bottom = g.getSupportActionBar().getCustomView().findViewById(R.id.bottom_text);
        // The action bar's bottom line must show the stored distance and duration joined by " / ".
        assertEquals(pref.getString("distance", "") + " / " + pref.getString("duration", ""), bottom.getText().toString());
        return pref.getString("trip_id", "");
    }

    /**
     * When form is non-null, writing it makes the request a POST. The whole body is read as one
     * token and parsed as a JSON object; an error status makes getInputStream throw IOException.
     */
    private static JSONObject post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("vws.server") + path).openConnection();
        c.setDoOutput(true);
        if (form != null) c.getOutputStream().write(form.getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** What the map holds. */
    @SuppressWarnings("unchecked")
    private static <T> List<T> drawn(Guardian g, String what) throws Exception {
        // getDeclaredField throws NoSuchFieldException unless GoogleMap declares a field of this
        // name; the cast assumes that field holds a List.
        Field f = GoogleMap.class.getDeclaredField(what);
        f.setAccessible(true);
        return (List<T>) f.get(g.getMMap());
    }

    /**
     * Counts the trip_steps the server holds for the trip. Any failure becomes -1, so a wait
     * polling for a count keeps waiting instead of throwing.
     */
    private static int steps(String trip) {
        try {
            return post("/guardian/trip", "trip_id=" + trip + "&executeHistory=true").getJSONArray("trip_steps").length();
        } catch (Exception e) {
            return -1;
        }
    }

    /** The trip as this guardian is asked to watch it, or null. */
    private static JSONObject watched(String guardian, String trip) throws Exception {
        // Scans the guardian's list for the trip id; a null result means the server no longer asks
        // this guardian to watch the trip, which tests use to confirm the trip ended.
        JSONArray all = post("/guardian/user", "guardian_id=" + guardian).getJSONArray("guardian");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("trip_id").equals(trip)) return all.getJSONObject(i);
        return null;
    }

    /** The most points of one line on the map. */
    private static int longestLine(Guardian g) throws Exception {
        int most = 0;
        // Reflects into each drawn line's points list and keeps the largest size; the result is 0
        // when no line is drawn.
        for (Object line : drawn(g, "lines")) {
            Field f = line.getClass().getDeclaredField("points");
            f.setAccessible(true);
            most = Math.max(most, ((List<?>) f.get(line)).size());
        }
        return most;
    }

    /** Runs this while a gateway on the way answers every request with its error page. */
    private static void behindBrokenGateway(Callable<?> what) throws Exception {
        // Binds port 0 on the loopback address, so the system picks a free port.
        HttpServer gateway = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gateway.createContext("/", ex -> {
            byte[] page = "<html><body>502 Bad Gateway</body></html>".getBytes("UTF-8");
            // The request body is drained before replying, so the client's upload completes.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(502, page.length);
            ex.getResponseBody().write(page);
            ex.close();
        });
        gateway.start();
        ProxySelector direct = ProxySelector.getDefault();
        // Replaces the JVM-wide default selector so that every URL connection goes through the
        // gateway as an HTTP proxy.
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) { return Collections.singletonList(new Proxy(Proxy.Type.HTTP, gateway.getAddress())); }
            public void connectFailed(URI uri, SocketAddress at, IOException e) { }
        });
        try {
            what.call();
        } finally {
            ProxySelector.setDefault(direct);
            gateway.stop(0);
        }
    }

    @Test
    public void pinnedWalkPostsEachFixAndEndsOnArrival() throws Exception {
        Guardian g = open();
        // Panning moves the camera, and its centre, read back next, becomes the trip's
        // destination.
        drag(g, -200, -300);
        LatLng to = g.getMMap().getCameraPosition().target;
        String trip = start(g, "Asha");
        JSONObject t = watched(ASHA, trip);
        assertEquals("walking", t.getString("travel_mode"));
        // The server stores the destination as latitude and longitude joined by "&", in Java's
        // default double-to-string form.
        assertEquals(to.latitude + "&" + to.longitude, t.getString("destination_location"));

        List<Marker> markers = drawn(g, "markers");
        // The destination must be the second marker, at the panned camera centre.
        assertEquals("Destination", markers.get(1).getTitle());
        assertEquals(to, markers.get(1).getPosition());
        // Counts the lines already drawn, so each of the next two readings can be checked to add
        // one server step and one map line.
        int trail = drawn(g, "lines").size();
        fix(30.8600, 77.1180);
        fix(30.8595, 77.1190);
        Device.waitFor(() -> steps(trip) == 2);
        assertEquals(2, steps(trip));
        assertEquals(trail + 2, drawn(g, "lines").size());

        // A reading at the stored target coordinates must count as arrival and end the trip with
        // no user action.
        fix(Double.parseDouble(pref.getString("target_lat", "")), Double.parseDouble(pref.getString("target_lon", "")));
        Device.waitFor(() -> !pref.contains("trip_id"));
        assertFalse(pref.contains("route_created_at"));
        assertNull(watched(ASHA, trip));
        // The arrival intent the app started is handed to the screen, which must show the arrival
        // dialog and reset current_mode to 0.
        deliver(Device.started());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), app.getString(R.string.arrival)));
        assertEquals(0, pref.getInt("current_mode", -1));
    }

    @Test
    public void searchedDriveWithTwoGuardiansAsksWhenOffRouteAndEndsByHand() throws Exception {
        Guardian g = open();
        g.findViewById(R.id.srch_bar).performClick();
        screen.pause();
        SearchActivity s = Robolectric.buildActivity(SearchActivity.class, Device.started()).setup().get();
        EditText field = s.findViewById(R.id.search_field);
        // Typing, clearing and retyping checks that an empty query empties the results and that a
        // later query still finds the place.
        field.setText("station");
        Device.waitFor(() -> find(s.getWindow().getDecorView(), "Railway Station") != null);
        field.setText("");
        ViewGroup results = s.findViewById(R.id.results_view);
        Device.waitFor(() -> results.getChildCount() == 0);
        assertEquals(0, results.getChildCount());
        field.setText("rail");
        Device.waitFor(() -> find(s.getWindow().getDecorView(), "Railway Station") != null);
        ((View) find(s.getWindow().getDecorView(), "Railway Station").getParent()).performClick();
        deliver(Device.started());
        Device.waitFor(() -> g.findViewById(R.id.start_trip).isEnabled());
        // Choosing the result must centre the map on the place's latitude, within 1e-6.
        assertEquals(30.8951, g.getMMap().getCameraPosition().target.latitude, 1e-6);
        g.findViewById(R.id.driving_button).performClick();
        String trip = start(g, "Asha", "Kabir");
        JSONObject t = watched(KABIR, trip);
        assertEquals("driving", t.getString("travel_mode"));
        // Asks the backend's directions endpoint for the same driving route, from the setup start
        // point to the chosen place, so the stored duration text can be compared with the first
        // leg of its first route.
        JSONObject leg = post("/maps/api/directions/json?origin=30.8605,77.117&destination=30.8951,77.0812&mode=driving", null)
                .getJSONArray("routes").getJSONObject(0).getJSONArray("legs").getJSONObject(0);
        assertEquals(leg.getJSONObject("duration").getString("text"), pref.getString("duration", ""));

        // A reading away from the route must make the app start an intent whose areYouOk extra is
        // "ping".
        fix(30.84, 77.14);
        assertEquals("ping", Device.started().getStringExtra("areYouOk"));

        // Ending goes through a confirmation dialog: the negative button must keep the trip and
        // the positive one must end it.
        shadowOf(g).clickMenuItem(R.id.end_trip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(pref.contains("trip_id"));
        shadowOf(g).clickMenuItem(R.id.end_trip);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.waitFor(() -> !pref.contains("trip_id"));
        // Ending by hand must clear slug and route_created_at along with trip_id.
        assertFalse(pref.contains("slug") || pref.contains("route_created_at"));
        assertNull(watched(KABIR, trip));
        assertEquals(0, pref.getInt("current_mode", -1));
    }

    @Test
    public void aScreenOpenedMidTripDrawsTheWholeTrail() throws Exception {
        Guardian g = open();
        drag(g, -200, -300);
        start(g, "Asha");
        fix(30.8600, 77.1180);
        fix(30.8595, 77.1190);
        // Two readings after the start give a trail of three points. A new screen built while the
        // trip runs must redraw them all as one line, checked once the map exists and pending work
        // has run.
        screen.pause().stop().destroy();
        screen = Robolectric.buildActivity(Guardian.class).setup();
        Device.waitFor(() -> screen.get().getMMap() != null);
        Device.settle();
        assertEquals(3, longestLine(screen.get()));
    }

    @Test
    public void aStartTheServerCannotTakeShowsAnErrorAndCanBeSentAgain() throws Exception {
        Guardian g = open();
        drag(g, -200, -300);
        Device.waitFor(() -> g.findViewById(R.id.start_trip).isEnabled());
        g.findViewById(R.id.start_trip).performClick();
        screen.pause();
        ContactActivity c = Robolectric.buildActivity(ContactActivity.class, Device.started()).setup().get();
        Device.waitFor(() -> pref.contains("duration_long"));
        find(c.getWindow().getDecorView(), "Asha").performClick();
        // Only the Add tap runs behind the 502 gateway; the wait dialog must close even though the
        // server rejected the start.
        behindBrokenGateway(() -> {
            find(c.getWindow().getDecorView(), "Add").performClick();
            Dialog wait = ShadowDialog.getLatestDialog();
            Device.waitFor(() -> !wait.isShowing());
            assertFalse(wait.isShowing());
            return null;
        });
        // The failure must show this toast and store no trip id, and a second Add without the
        // gateway must succeed from the same picker.
        assertEquals("Error in response", ShadowToast.getTextOfLatestToast());
        assertFalse(pref.contains("trip_id"));
        find(c.getWindow().getDecorView(), "Add").performClick();
        Device.waitFor(() -> pref.contains("trip_id"));
        assertTrue(pref.contains("trip_id"));
    }

    @Test
    public void anArrivalTheServerMissedIsSentAgainOnTheNextFix() throws Exception {
        Screen.onTrip(ASHA + "&Asha");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Starting the service directly runs the trip with no screen built.
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        behindBrokenGateway(() -> {
            // The report made for this reading fails with a 502, so the server misses it and the
            // trip id must remain.
            fix(30.87, 77.12);
            Device.settle();
            return null;
        });
        assertTrue(pref.contains("trip_id"));
        // A reading moved slightly from the last one must send the report again; success clears
        // the trip id and starts an intent whose display extra is "message".
        fix(30.87005, 77.12);
        Device.waitFor(() -> !pref.contains("trip_id"));
        assertFalse(pref.contains("trip_id"));
        assertEquals("message", Device.started().getStringExtra("display"));
    }

    @Test
    public void aStoppedServicePostsNoMoreFixes() throws Exception {
        String trip = Screen.onTrip(ASHA + "&Asha");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        fix(30.8600, 77.1180);
        Device.waitFor(() -> steps(trip) == 1);
        assertEquals(1, steps(trip));
        // After destroy the service must post nothing more: a later reading and settled work leave
        // the step count at 1.
        service.destroy();
        fix(30.8595, 77.1190);
        Device.settle();
        assertEquals(1, steps(trip));
    }

    @Test
    public void aRecentGuardianGoneFromThePhoneLeavesTheOthersInTheirSections() {
        // Recent contacts are stored as indexed name and number keys. The first entry's number
        // matches no provider contact; the second matches the provider's second contact, written
        // in a different format.
        pref.edit().putString("recent_contact[0][name]", "Ravi").putString("recent_contact[0][number]", "98111 00009")
                .putString("recent_contact[1][name]", "Kabir").putString("recent_contact[1][number]", "+91 98111-00003").commit();
        ContactActivity c = Robolectric.buildActivity(ContactActivity.class).setup().get();
        View list = c.getWindow().getDecorView();
        // The Recent header and the A and K sections for both provider contacts must still be
        // shown despite the unmatched recent entry.
        assertNotNull(find(list, "Recent"));
        assertNotNull(find(list, "A"));
        assertNotNull(find(list, "K"));
    }

    @Test
    public void locationUpdatesStartOnceTheFirstAskIsGranted() throws Exception {
        // Built without the location permission, so the only recorded entry is the binding and no
        // service is started.
        screen = Robolectric.buildActivity(Guardian.class).setup();
        assertNotNull(shadowOf(app).getNextStartedService()); // the binding
        assertEquals(null, shadowOf(app).getNextStartedService());
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(screen.get()).getLastRequestedPermission();
        // A result of -1, PERMISSION_DENIED, must not start the service and must show a dialog.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{-1});
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertNotNull(ShadowDialog.getLatestDialog());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A result of 0, PERMISSION_GRANTED, must on its own start the background service from the
        // result callback.
        screen.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
