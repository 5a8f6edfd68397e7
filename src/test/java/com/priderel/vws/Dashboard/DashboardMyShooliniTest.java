/*
 * Robolectric tests for the dashboard activity, run against a content server whose base URL comes
 * from the vws.server system property. Network conditions are simulated by replacing the JVM-wide
 * default ProxySelector. route sends every connection to one loopback port; serve starts a local
 * server that gives every request the same body; offline points at a port that was just closed.
 * After each test, online restores the selector captured at class load. start waits until the
 * asynchronously loaded social icons and menu items are in place. Helpers find pager pages by
 * their text, pull the refresh layout, detect its spinner and answer the weather place picker.
 */
package com.priderel.vws.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.view.menu.MenuView;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.priderel.vws.Card.MainCard;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import com.priderel.vws.ShooliniNotification.ShooliniNotification;
import com.priderel.vws.TrackMap;
import com.priderel.vws.WebViewActivity;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DashboardMyShooliniTest {
    /**
     * Package-visible so the enquiry-form test builds its URLs from it. It is null when the
     * property is unset.
     */
    static final String BASE = System.getProperty("vws.server");
    /**
     * Captured once, before any test replaces the default, so online can always put the real
     * network back.
     */
    private static final ProxySelector DEVICE_NETWORK = ProxySelector.getDefault();
    private DashboardMyShoolini a;

    /**
     * Runs after every test so a route or fake server left by one test does not reach the next;
     * also called mid-test to go back online.
     */
    @After
    public void online() {
        ProxySelector.setDefault(DEVICE_NETWORK);
    }

    /** Every connection of the device goes to the given loopback port (closed: the device is offline). */
    static void route(int port) {
        // The selector ignores the URI, so every scheme and host goes through the same HTTP proxy.
        // connectFailed does nothing, so failures simply reach the caller.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    /** Every connection of the device gets this body from a server of the test's own. */
    static HttpServer serve(String body) throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the count of UTF-8 bytes, not characters; a body holding "°C" is
            // 3 bytes, not 2.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        // Routing is set only after start, once the chosen port is known.
        route(server.getAddress().getPort());
        return server;
    }

    static void offline() throws IOException {
        // Binds a free port and releases it when the try block ends. The route keeps pointing at
        // that port, so connections are refused as long as nothing else binds it.
        try (ServerSocket closed = new ServerSocket(0)) {
            route(closed.getLocalPort());
        }
    }

    /** Taps the bottom-navigation item with this title. */
    static void tap(Activity activity, String title) {
        // The first child of the bottom navigation is the menu view holding the item views. The
        // loop does not stop at a match, so every item with this title is clicked. Idling the main
        // looper then runs the click handlers.
        ViewGroup items = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.custom_nav)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++)
            if (title.contentEquals(((MenuView.ItemView) items.getChildAt(i)).getItemData().getTitle()))
                items.getChildAt(i).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String opened() {
        // Throws if nothing was started, since Device.started() can return null (other tests
        // assert that).
        return Device.started().getStringExtra("executeUrl");
    }

    private static String startedClass() {
        return Device.started().getComponent().getClassName();
    }

    /**
     * The return type is inferred at each call site, so asking for the wrong view type fails there
     * with a ClassCastException.
     */
    private <T extends View> T v(int id) {
        return a.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) v(id)).getText().toString();
    }

    private int count(int id) {
        // Counts the adapter's pages, not the child views; a ViewPager only keeps pages near the
        // current one attached as children.
        return ((ViewPager) v(id)).getAdapter().getCount();
    }

    /** Starts the dashboard and waits for the API's content, the fetched social icon and the config's menu items. */
    private void start() throws InterruptedException {
        a = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        // Two social children and five menu items are the end state for the server's fixture
        // content; the wait only ends once both have loaded.
        Device.waitFor(() -> ((ViewGroup) v(R.id.social_container)).getChildCount() == 2
                && ((ViewGroup) ((ViewGroup) v(R.id.custom_nav)).getChildAt(0)).getChildCount() == 5);
    }

    /** The page of the pager whose text view shows this text, or null. */
    private View page(int pager, int textId, String text) {
        // Only attached pages are searched, so a page far from the current one is not found and
        // null is returned; the refresh test uses that null as its wait condition.
        ViewGroup pages = v(pager);
        for (int i = 0; i < pages.getChildCount(); i++)
            if (text.contentEquals(((TextView) pages.getChildAt(i).findViewById(textId)).getText()))
                return pages.getChildAt(i);
        return null;
    }

    @Test
    public void showsTheApiContentAndOpensEachItemInTheBrowser() throws Exception {
        start();
        RecyclerView courses = v(R.id.courses);
        // Counts that match the fixture: two banners, two events, two courses and one programme.
        assertEquals(2, count(R.id.pager));
        assertEquals(2, count(R.id.pager_event));
        assertEquals(2, courses.getAdapter().getItemCount());
        assertEquals(1, ((RecyclerView) v(R.id.programmes)).getAdapter().getItemCount());
        assertEquals("M.Sc Chemistry", ((TextView) courses.getChildAt(1).findViewById(R.id.text_courses)).getText().toString());

        // Banners react to a tap on their image, and events react to a tap on their text.
        page(R.id.pager, R.id.textView19, "New hostel block").findViewById(R.id.product_image).performClick();
        assertEquals(BASE + "/web/hostel", opened());
        page(R.id.pager_event, R.id.news_event_text, "Alumni Meet").findViewById(R.id.news_event_text).performClick();
        assertEquals(BASE + "/web/events/alumni", opened());
        courses.getChildAt(1).performClick();
        assertEquals(BASE + "/web/courses/msc", opened());
        ((ViewGroup) v(R.id.campus_tour)).getChildAt(0).performClick();
        assertEquals(BASE + "/web/tour", opened());
        v(R.id.all_programmes).performClick();
        assertEquals(BASE + "/web/events", opened());
        v(R.id.news_dashboard).performClick();
        assertEquals(BASE + "/gallery", opened());
        tap(a, "The Market");
        assertEquals(BASE + "/market", opened());
        ((ViewGroup) v(R.id.social_container)).getChildAt(1).performClick();
        // Social links open through a chooser, which carries the real view intent in EXTRA_INTENT.
        Intent chooser = Device.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(BASE + "/web/social/radio", chooser.getDataString());

        String replaced;
        try (InputStream in = new URL(BASE + "/api/events").openStream()) {
            // Takes the real events response and changes one title and its link, so that a refresh
            // must show new content.
            replaced = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("Admissions open", "Scholarships open").replace("/web/admissions", "/web/scholarships");
        }
        HttpServer server = serve(replaced);
        pull();
        // The changed title appearing on a banner shows the pull fetched fresh data. The fake
        // server is stopped only after that.
        Device.waitFor(() -> page(R.id.pager, R.id.textView19, "Scholarships open") != null);
        server.stop(0);
        page(R.id.pager, R.id.textView19, "Scholarships open").findViewById(R.id.product_image).performClick();
        // The new banner opens the new path, so links follow the refreshed data rather than a
        // cached copy.
        assertEquals(BASE + "/web/scholarships", opened());
    }

    /** Swipes the banners to this one and long-presses it (before the auto-scroll can turn them). */
    private String longPress(int position, String title) {
        // Runs pending main-looper work first. setCurrentItem then makes sure the wanted page is
        // attached before it is searched.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) v(R.id.pager)).setCurrentItem(position);
        View image = page(R.id.pager, R.id.textView19, title).findViewById(R.id.product_image);
        long t = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Advancing the looper clock by a second while the finger is down lets the long-press
        // timeout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        image.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The slideshow is a dialog fragment tagged "Slideshow"; its view is kept before the
        // dialog is dismissed so its texts can still be read.
        DialogFragment slideshow = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("Slideshow");
        View shown = slideshow.getView();
        slideshow.dismiss();
        return ((TextView) shown.findViewById(R.id.count)).getText() + " " + ((TextView) shown.findViewById(R.id.label)).getText();
    }

    @Test
    public void longPressOnABannerOpensTheSlideshowAtThatBannerOnly() throws Exception {
        start();
        // The slideshow opens at the pressed banner, so banner 1 reads "1 of 2" and banner 2 reads
        // "2 of 2".
        assertEquals("1 of 2 Admissions open", longPress(0, "Admissions open"));
        assertEquals("2 of 2 New hostel block", longPress(1, "New hostel block"));
        // A long press starts no activity, so the banner's click action does not also fire.
        assertNull(Device.started());
    }

    @Test
    public void bannersKeepTurningWhenTheEventsAreSwiped() throws Exception {
        start();
        ((ViewPager) v(R.id.pager_event)).setCurrentItem(1);
        ((ViewPager) v(R.id.pager_event)).setCurrentItem(0);
        Device.waitFor(() -> ((ViewPager) v(R.id.pager)).getCurrentItem() == 1);
        assertEquals(1, ((ViewPager) v(R.id.pager)).getCurrentItem());
    }

    /** Scrolls the page back to its top, as a user does before pulling, and pulls it down. */
    private void pull() {
        ViewGroup view = v(R.id.dashboard_refresh);
        // A swipe-to-refresh layout only starts a refresh when its content cannot scroll up, so
        // each child is reset to the top first.
        for (int i = 0; i < view.getChildCount(); i++) view.getChildAt(i).scrollTo(0, 0);
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    private boolean refreshing() {
        // A refresh counts as running while any direct child of the layout that is a ProgressBar
        // is visible.
        ViewGroup view = v(R.id.dashboard_refresh);
        for (int i = 0; i < view.getChildCount(); i++)
            if (view.getChildAt(i) instanceof ProgressBar && view.getChildAt(i).getVisibility() == View.VISIBLE) return true;
        return false;
    }

    @Test
    public void offlineShowsTheSavedCopyAndWithoutDataOrCopySaysSoAndOpensThePortal() throws Exception {
        // With the device offline and no saved copy, the activity shows the no-internet panel,
        // hides the banners and opens nothing.
        offline();
        a = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        Device.waitFor(() -> v(R.id.no_internet).isShown());
        assertEquals("No internet connection", text(R.id.no_in_text));
        assertFalse(v(R.id.pager).isShown());
        assertNull(Device.started());

        // An empty array from the server counts as no data. The retry button then shows the
        // no-data text and opens the portal web view.
        HttpServer noData = serve("[]");
        v(R.id.refresh_no).performClick();
        Device.waitFor(() -> text(R.id.no_in_text).equals(a.getString(R.string.no_data)));
        noData.stop(0);
        assertEquals(a.getString(R.string.no_data), text(R.id.no_in_text));
        assertEquals(WebViewActivity.class.getName(), startedClass());

        online();
        // Back on the real network, a pull loads the content and hides the panel.
        pull();
        Device.waitFor(() -> count(R.id.pager) == 2);
        assertFalse(v(R.id.no_internet).isShown());
        assertTrue(v(R.id.pager).isShown());

        offline();
        // Offline again, a pull keeps the content already shown and opens nothing. The content
        // does not change, so the test waits for the spinner to go away instead.
        pull();
        Device.waitFor(() -> !refreshing());
        assertEquals(2, count(R.id.pager));
        assertEquals(2, ((RecyclerView) v(R.id.courses)).getAdapter().getItemCount());
        assertTrue(v(R.id.pager).isShown());
        assertNull(Device.started());
    }

    @Test
    public void aPartlyWrittenSavedCopyCountsAsNone() throws Exception {
        // An ObjectOutputStream closed without writing an object leaves only its stream header in
        // dashboard.json in the cache directory. The activity must treat this like having no saved
        // copy.
        new ObjectOutputStream(new FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "dashboard.json"))).close();
        HttpServer noData = serve("[]");
        a = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        Device.waitFor(() -> v(R.id.no_internet).isShown());
        noData.stop(0);
        assertEquals(a.getString(R.string.no_data), text(R.id.no_in_text));
        assertEquals(WebViewActivity.class.getName(), startedClass());
    }

    @Test
    public void bottomNavigationOpensThePortalNotificationsCardAndShuttle() throws Exception {
        start();
        // Login opens the portal web view and Notifications opens the notification screen with no
        // extra condition.
        tap(a, "Login");
        assertEquals(WebViewActivity.class.getName(), startedClass());
        tap(a, "Notifications");
        assertEquals(ShooliniNotification.class.getName(), startedClass());

        // My Card needs a stored username; without one it only asks for a login.
        tap(a, "My Card");
        assertNull(Device.started());
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast());
        a.getSharedPreferences("default", Context.MODE_PRIVATE).edit().putString("MAIN_USERNAME", "STU1001").commit();
        tap(a, "My Card");
        assertEquals(MainCard.class.getName(), startedClass());

        tap(a, "Shuttle");
        assertNull(Device.started());
        // Without the fine location permission, Shuttle only shows a toast.
        assertEquals(a.getString(R.string.need_location_enabled), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        tap(a, "Shuttle");
        assertEquals(TrackMap.class.getName(), startedClass());

        // With permission granted but location turned off, Shuttle sends the user to the location
        // settings screen.
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        tap(a, "Shuttle");
        Intent settings = Device.started();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // A cancelled return from settings starts nothing. An OK return opens the map even though
        // location stays off in the shadow.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertNull(Device.started());
        tap(a, "Shuttle");
        shadowOf(a).receiveResult(Device.started(), Activity.RESULT_OK, null);
        assertEquals(TrackMap.class.getName(), startedClass());

        SharedPreferences prefs = a.getSharedPreferences("default", Context.MODE_PRIVATE);
        // A different user is stored and the dashboard rebuilt. Once the transport flag stored for
        // that user reads "0", Shuttle starts nothing.
        prefs.edit().putString("MAIN_USERNAME", "STU1002").commit();
        a = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        Device.waitFor(() -> "0".equals(prefs.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", null)));
        tap(a, "Shuttle");
        assertNull(Device.started());
    }

    /** Taps the pin and answers the place picker. */
    private void pick(int result, Intent place) {
        // Taps the pin, runs the looper so the picker is started, and answers that picker intent
        // with this result and data.
        v(R.id.location_weather_pic).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(a).receiveResult(Device.started(), result, place);
    }

    private void pick(double lat, double lng) {
        // The place comes back as "lat" and "lng" double extras.
        pick(Activity.RESULT_OK, new Intent().putExtra("lat", lat).putExtra("lng", lng));
    }

    @Test
    public void weatherCardShowsTheWeatherOfThePickedPlace() throws Exception {
        // Robolectric now throws when an activity is started that the manifest cannot resolve, so
        // the picker must be a declared activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        a = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        SharedPreferences prefs = a.getSharedPreferences("default", Context.MODE_PRIVATE);
        // Before any place is picked, the card asks the user to pick one.
        assertEquals(a.getString(R.string.pick_weather), text(R.id.weather_user));

        pick(30.8605, 77.117);
        Device.waitFor(() -> !text(R.id.weather_user_desc).isEmpty());
        // Each message argument is the actual text, so a failed match shows what was displayed. A
        // point near campus gets a place name instead of coordinates.
        assertTrue(text(R.id.weather_user_desc), text(R.id.weather_user_desc).matches("Today's weather forecast's .* in Main Campus"));
        // High and low are whole degrees, possibly negative, separated by four spaces.
        assertTrue(text(R.id.weather_tmp), text(R.id.weather_tmp).matches("High -?\\d+°C {4}Low -?\\d+°C"));
        assertTrue(text(R.id.weather_user).startsWith("Good "));
        v(R.id.weather_container_relative).performClick();
        // The weather link passes the picked values as lat and lon, written exactly as picked.
        assertEquals(BASE + "/web/weather?lat=30.8605&lon=77.117", opened());

        pick(12.9716, 77.5946);
        // Elsewhere the label shows the coordinates to two decimals: 12.9716 becomes 12.97 and
        // 77.5946 becomes 77.59.
        Device.waitFor(() -> text(R.id.weather_user_desc).endsWith(" in 12.97, 77.59"));
        assertTrue(text(R.id.weather_user_desc).endsWith(" in 12.97, 77.59"));
        // The stored location keeps full precision as "lat,lng".
        assertEquals("12.9716,77.5946", prefs.getString("WEATHER_LOCATION", null));

        // A cancelled pick leaves the stored location unchanged.
        pick(Activity.RESULT_CANCELED, null);
        assertEquals("12.9716,77.5946", prefs.getString("WEATHER_LOCATION", null));

        offline();
        pick(30.8951, 77.0812);
        // When the fetch fails offline, the greeting is replaced by a failure message and the
        // description is cleared.
        Device.waitFor(() -> text(R.id.weather_user).startsWith("Unable"));
        assertEquals("Unable to update weather forecast right now!", text(R.id.weather_user));
        assertEquals("", text(R.id.weather_user_desc));
    }
}
