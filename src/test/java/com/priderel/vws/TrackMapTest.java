/*
 * Exercises the TrackMap vehicle map against the stub server's routes. Each test opens the screen
 * with location and call permissions granted and GPS enabled, then waits for the app to start its
 * UpdateService. select clears the started services and waits for the one the new choice starts,
 * and poll then runs that service by hand. Markers are read back through TrackMap.Companion, while
 * other helpers feed GPS locations, fetch the expected Directions text, open info windows, place
 * calls and replay connectivity broadcasts to the app's receivers.
 */
package com.priderel.vws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priderel.vws.DataObject.RouteDataa;
import com.priderel.vws.Services.UpdateService;
import com.priderel.vws.Utils.Helper;
import java.io.InputStreamReader;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackMapTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    /**
     * Built in open and torn down in close for every test.
     */
    private ActivityController<TrackMap> screen;
    /**
     * Set only by poll; null until a test polls.
     */
    private ServiceController<UpdateService> service;
    private TrackMap map;
    private Spinner routes, buses;

    @Before
    public void open() throws InterruptedException {
        // Granted before the activity is built, so checks it makes during setup already see them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.CALL_PHONE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        screen = Robolectric.buildActivity(TrackMap.class).setup();
        map = screen.get();
        routes = map.findViewById(R.id.locationRoute);
        buses = map.findViewById(R.id.locationBuses);
        // Each test begins only after the screen has asked for its first update service.
        Device.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
    }

    @After
    public void close() {
        // The service poll built is destroyed first, then the activity.
        if (service != null) service.destroy();
        screen.pause().stop().destroy();
    }

    @Test
    public void allAndEachRouteShowTheirBusesAndStopsWhichFollowThePolls() throws InterruptedException {
        // Two placeholder entries come first, then the route names from the server.
        assertEquals(Arrays.asList("Select route", "All route vehicles", "Railway Station", "City Centre"), items(routes));
        assertEquals(Arrays.asList("Bus 1", "Bus 2", "Bus 3"), titles(markers()));
        // With no route chosen yet, the service started for the whole map carries the ID "all".
        assertEquals("all", poll());
        // Index 2 of the initial list is "Bus 3".
        followsThePolls(markers().get(2));

        // Position 2 is "Railway Station", the first real route.
        select(routes, 2);
        assertEquals(Arrays.asList("Bus 1", "Bus 2"), titles(markers()));
        assertEquals(Arrays.asList("Main Market", "Bus Stand"), titles(TrackMap.Companion.getNewStoppagesList()));
        select(routes, 3);
        assertEquals(Arrays.asList("Bus 3"), titles(markers()));
        assertEquals(Arrays.asList("Main Market", "Hospital Chowk"), titles(TrackMap.Companion.getNewStoppagesList()));
        assertEquals(Arrays.asList("Select vehicle", "All vehicles", "Bus 3"), items(buses));
        // Choosing "City Centre" starts a service whose ID extra is "2".
        assertEquals("2", poll());
        // Only "Bus 3" is on this route, so index 0 is that bus.
        followsThePolls(markers().get(0));
    }

    @Test
    public void aChosenBusShowsTheDistanceAndDurationToItFromDirections() throws Exception {
        TextView distance = map.findViewById(R.id.distanceText), duration = map.findViewById(R.id.durationText);
        select(routes, 2);
        buses.setSelection(2);
        // Position 2 is "Bus 1", the first entry after the two placeholders; choosing one bus
        // hides the others, so "Bus 2" at index 1 turns invisible. No GPS location has been given
        // yet, so the distance panel stays hidden.
        Device.waitFor(() -> !markers().get(1).isVisible());
        assertFalse(markers().get(1).isVisible());
        assertEquals(View.GONE, map.findViewById(R.id.distance_holder).getVisibility());

        fix(30.86, 77.11);
        // Position 3 is "Bus 2".
        buses.setSelection(3);
        Device.waitFor(() -> distance.length() > 0);
        // The expected text comes from the same server through the same URL builder, so no route
        // length is written into the test.
        assertEquals(directions(30.86, 77.11, "Bus 2"), distance.getText() + " / " + duration.getText());
        assertEquals(View.VISIBLE, map.findViewById(R.id.distance_holder).getVisibility());
        fix(30.95, 77.02);
        buses.setSelection(2);
        Device.waitFor(() -> directions(30.95, 77.02, "Bus 1").equals(distance.getText() + " / " + duration.getText()));
        assertEquals(directions(30.95, 77.02, "Bus 1"), distance.getText() + " / " + duration.getText());

        // Running a poll and then clearing the text shows that the distance is worked out again
        // after the poll, not merely left over.
        poll();
        distance.setText("");
        Device.waitFor(() -> distance.length() > 0);
        assertTrue(distance.getText().toString().endsWith("km"));

        // "All vehicles" shows every marker again and hides the distance panel.
        buses.setSelection(1);
        Device.waitFor(() -> markers().get(1).isVisible());
        assertTrue(markers().get(1).isVisible());
        assertEquals(View.GONE, map.findViewById(R.id.distance_holder).getVisibility());
    }

    @Test
    public void tappingABusInfoWindowOffersToCallItsDriver() throws InterruptedException {
        View window = infoWindow(markers().get(0));
        // For a bus, the snippet holds the driver's number, which the call intent reuses as a tel:
        // URI.
        assertEquals("919800000001", ((TextView) window.findViewById(R.id.snippet)).getText().toString());
        Intent call = call(window);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:919800000001", call.getDataString());
        select(routes, 3);
        // After choosing "City Centre", index 0 is "Bus 3", whose number ends in 03.
        assertEquals("tel:919800000003", call(infoWindow(markers().get(0))).getDataString());

        View stop = infoWindow(TrackMap.Companion.getNewStoppagesList().get(0));
        assertEquals("Stoppage", ((TextView) stop.findViewById(R.id.snippet)).getText().toString());
        assertEquals(View.GONE, stop.findViewById(R.id.button).getVisibility());
        // Counting dialogs before and after the click shows that tapping a stop opens none.
        int dialogs = ShadowDialog.getShownDialogs().size();
        stop.performClick();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        // With CALL_PHONE denied, "Call" starts no activity and a toast explains why instead.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        assertNull(call(infoWindow(markers().get(0))));
        assertEquals("Please provide calling permissions to app in settings.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNetworkComingBackReloadsTheScreenUnlessARouteIsChosen() throws InterruptedException {
        // A disconnect dims the screen.
        network(NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, map.findViewById(R.id.dim_layout).getVisibility());
        // Both placeholders, 0 "Select route" and 1 "All route vehicles", count as no route
        // chosen; the reload on reconnect shows as a new adapter object, checked by identity.
        for (int placeholder : new int[]{0, 1}) {
            routes.setSelection(placeholder);
            Object before = routes.getAdapter();
            network(NetworkInfo.State.CONNECTED);
            Device.waitFor(() -> routes.getAdapter() != before);
            assertNotSame(before, routes.getAdapter());
        }
        assertEquals(View.GONE, map.findViewById(R.id.dim_layout).getVisibility());
        select(routes, 2);
        Object chosen = routes.getAdapter();
        network(NetworkInfo.State.CONNECTED);
        // Settling gives any reload time to happen, so assertSame proves it did not.
        Device.settle();
        assertSame(chosen, routes.getAdapter());
    }

    private static List<String> items(Spinner spinner) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) out.add(spinner.getAdapter().getItem(i).toString());
        return out;
    }

    private static List<Marker> markers() {
        // A live static list on the companion, so it reflects whatever the screen last drew.
        return TrackMap.Companion.getNewVehicleList();
    }

    private static List<String> titles(List<Marker> markers) {
        List<String> out = new ArrayList<>();
        for (Marker m : markers) out.add(m.getTitle());
        return out;
    }

    /** Picks a route, waits for the service the app starts for it, then a moment more as a user does. */
    private void select(Spinner spinner, int position) throws InterruptedException {
        // Clearing first means the wait can be satisfied only by a service this selection starts.
        shadowOf(app).clearStartedServices();
        spinner.setSelection(position);
        Device.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the update service the app last started, as the device does (stopping the one before); returns its "ID". */
    private String poll() {
        // Destroying the previous service first keeps a single instance running at a time.
        if (service != null) service.destroy();
        Intent started = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) delivers the intent with no flags and start id 1.
        service = Robolectric.buildService(UpdateService.class, started).create().startCommand(0, 1);
        return started.getStringExtra("ID");
    }

    private static void followsThePolls(Marker bus) throws InterruptedException {
        LatLng at = bus.getPosition();
        // Waits until the bus has both moved and turned; LatLng equality compares coordinates, so
        // a new object at the same spot does not count as a move.
        Device.waitFor(() -> !bus.getPosition().equals(at) && bus.getRotation() != 0);
        assertNotEquals(at, bus.getPosition());
        assertNotEquals(0f, bus.getRotation(), 0f);
    }

    /** A fix, a second after the last (the app asks for one a second). */
    private void fix(double lat, double lng) {
        // Idling the looper also advances SystemClock, so each simulated location gets a later
        // elapsed time than the one before.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(l);
    }

    /** The stub server's Directions answer from the fix to the bus, as "distance / duration". */
    private static String directions(double lat, double lng, String bus) {
        // Finds the named bus in the companion's vehicle list for its coordinates; if no bus has
        // that name, the method returns null.
        for (RouteDataa.Vechiles v : TrackMap.Companion.getVehiclesList()) {
            if (!v.getVehicle_name().equals(bus)) continue;
            // The simulated location comes first and the bus second, the order the expected text
            // must match.
            try (InputStreamReader in = new InputStreamReader(new URL(Helper.Companion.getUrl(String.valueOf(lat), String.valueOf(lng), v.getLatitude(), v.getLongitude())).openStream())) {
                // Reads the first leg of the first route, whose distance and duration texts are
                // what the screen shows.
                JsonObject leg = JsonParser.parseReader(in).getAsJsonObject().getAsJsonArray("routes").get(0).getAsJsonObject().getAsJsonArray("legs").get(0).getAsJsonObject();
                return leg.getAsJsonObject("distance").get("text").getAsString() + " / " + leg.getAsJsonObject("duration").get("text").getAsString();
            } catch (Exception e) {
                // Any fetch or parse failure fails the test instead of returning a partial string.
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** The info window the map lays over a tapped marker. */
    private View infoWindow(Marker marker) {
        marker.showInfoWindow();
        ViewGroup view = (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
        // showInfoWindow adds the window as the last child of the map fragment's view, so the
        // newest child is the one just opened.
        return view.getChildAt(view.getChildCount() - 1);
    }

    /** Taps the info window and "Call" in the dialog it opens; the activity started, or null. */
    private static Intent call(View window) {
        // Clicking the window opens an AlertDialog; its positive button is "Call", and idling runs
        // any work that click posted.
        window.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return Device.started();
    }

    /** A connectivity change, delivered to the receiver with the registering activity as context, as a device does. */
    private void network(NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // Arguments: no detailed state, Wi-Fi type, subtype 0, available, and the given state.
        change.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Each receiver whose filter matches gets the broadcast directly, with the map activity
        // rather than the application as context.
        for (BroadcastReceiver r : shadowOf(app).getReceiversForIntent(change)) r.onReceive(map, change);
    }
}
