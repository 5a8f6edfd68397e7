/*
 * Tests WebViewActivity through its web view, bottom navigation, drawer buttons and connectivity
 * receiver, checking the "default" preferences, started intents, dialogs and toasts. open installs
 * Play services through Device and then builds the activity. page answers the session query
 * through the "AndroidHandler" JavaScript interface, and tap clicks a navigation item by title.
 * started reduces the next started intent to a class name or an action, and registration reads
 * back what the server holds for a username.
 */
package com.priderel.vws;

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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.priderel.vws.About.About;
import com.priderel.vws.Attandence.Attendance;
import com.priderel.vws.Card.MainCard;
import com.priderel.vws.Dashboard.DashboardWebHandler;
import com.priderel.vws.MyGuardian.Activity.Guardian;
import com.priderel.vws.MyGuardian.Activity.GuardianSlides;
import com.priderel.vws.ShooliniNotification.ShooliniNotification;
import com.priderel.vws.Utils.Helper;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("default", Context.MODE_PRIVATE);

    public static WebViewActivity open() {
        Device.installPlayServices();
        return Robolectric.buildActivity(WebViewActivity.class).setup().get();
    }

    /** The page answers the bridge's question for its session. */
    static void page(Activity a, String session) {
        WebView web = a.findViewById(R.id.shoolini_web_view);
        // The activity must already have run a script that reads window.vwsSession; the reply then
        // reaches the activity directly through the bridge object, just as the page's call would.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("window.vwsSession"));
        ((JavaAndJavaScriptInterface) shadowOf(web).getJavascriptInterface("AndroidHandler")).javaScriptCallFinished(session);
    }

    /** Taps the bottom navigation's item with this title; false if it is not shown. */
    public static boolean tap(Activity a, String title) {
        // The navigation view's first child holds one item view for each menu entry, which is
        // matched here by the entry's title.
        ViewGroup items = (ViewGroup) ((BottomNavigationView) a.findViewById(R.id.custom_nav_web)).getChildAt(0);
        for (int i = 0; i < items.getChildCount(); i++) {
            BottomNavigationItemView item = (BottomNavigationItemView) items.getChildAt(i);
            if (title.contentEquals(item.getItemData().getTitle())) return item.performClick();
        }
        return false;
    }

    static String started() {
        Intent i = Device.started();
        // Explicit intents give their class name, implicit ones their action, such as ACTION_VIEW;
        // null when nothing was started.
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private static JSONObject registration(String user) throws Exception {
        try (InputStream in = new URL(Helper.Companion.getNOTI_APP_URL() + "?username=" + user).openStream()) {
            // With the "\A" delimiter the whole body is one token; an empty body would make next()
            // throw NoSuchElementException.
            return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    /** A web view that remembers whether the app let its pages be debugged from outside. */
    @Implements(WebView.class)
    public static class DebuggedWebView extends ShadowWebView {
        /**
         * Static, so the test and the shadow share it; the test sets it true first, so only a call
         * passing false lets the assertion pass.
         */
        static boolean debugging;

        @Implementation
        public static void setWebContentsDebuggingEnabled(boolean enabled) {
            debugging = enabled;
        }
    }

    @Test
    @Config(shadows = DebuggedWebView.class)
    public void aReleaseBuildKeepsThePortalClosedToRemoteDebugging() {
        DebuggedWebView.debugging = true;
        open();
        assertFalse(DebuggedWebView.debugging);
    }

    @Test
    public void staffSessionRegistersTokenBuildsCardAndOpensAttendance() throws Exception {
        // The token is saved before the activity opens, so the activity can find it and register
        // it.
        prefs.edit().putString("FCM_TOKEN", "tok-e1001").commit();
        WebViewActivity a = open();
        // For this answer the activity saves the id upper-cased as "E1001" and marks the
        // notification user as "emp".
        page(a, "11&e1001&1");
        assertEquals("E1001", prefs.getString("USERNAME", null));
        assertEquals("emp", prefs.getString("CURRENT_NOTIFICATION_USER", null));
        // Waits for both flags, which are set only after the background requests finish.
        Device.waitFor(() -> prefs.getBoolean("REQUEST", false) && prefs.getBoolean("CARD_GENERATED", false));
        // The double space comes from an empty middle name.
        assertEquals("Rahul  Mehta", prefs.getString("USERNAMECOMPLETE", null));
        JSONObject reg = registration("E1001");
        assertEquals("tok-e1001", reg.getString("token"));
        assertEquals("emp", reg.getString("type"));
        assertTrue(tap(a, "Attendance"));
        assertEquals(Attendance.class.getName(), started());
        // An answer of "0" clears IS_SESSION, yet Notifications still opens.
        page(a, "0");
        assertFalse(prefs.getBoolean("IS_SESSION", true));
        assertTrue(tap(a, "Notifications"));
        assertEquals(ShooliniNotification.class.getName(), started());
    }

    @Test
    public void studentSessionKeepsNotificationsAndGetsItsOwnCard() throws Exception {
        prefs.edit().putString("FCM_TOKEN", "tok-stu1001").commit();
        WebViewActivity a = open();
        page(a, "10&stu1001");
        assertTrue(prefs.getBoolean("IS_SESSION", false));
        Device.waitFor(() -> prefs.getBoolean("REQUEST", false) && prefs.getBoolean("CARD_GENERATED", false));
        assertEquals("Asha Kumari Verma", prefs.getString("USERNAMECOMPLETE", null));
        JSONObject reg = registration("STU1001");
        assertEquals("tok-stu1001", reg.getString("token"));
        assertEquals("user", reg.getString("type"));
        // A student session has no Attendance item in the navigation.
        assertFalse(tap(a, "Attendance"));
        assertTrue(tap(a, "Notifications"));
        assertEquals(ShooliniNotification.class.getName(), started());
    }

    @Test
    public void configHidesTheModulesTheServerNamesAndAsksForANewerVersion() throws Exception {
        prefs.edit().putString("MAIN_USERNAME", "STU1002").commit();
        // Setting the installed versionCode to 0 makes the server's config report a newer version,
        // so the update dialog appears.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
        WebViewActivity a = open();
        // For STU1002 the config hides the transport module, so the Shuttle item is missing.
        Device.waitFor(() -> "0".equals(prefs.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", null)));
        assertFalse(tap(a, "Shuttle"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_sync11_web).getVisibility());
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update button starts an implicit ACTION_VIEW intent, so started() returns its
        // action.
        assertEquals(Intent.ACTION_VIEW, started());

        // Clearing the dialog record ensures assertNull below sees only what b shows.
        ShadowDialog.reset();
        prefs.edit().putString("MAIN_USERNAME", "STU1001").commit();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 1;
        WebViewActivity b = open();
        Device.waitFor(() -> "1".equals(prefs.getString("TRANSPORT_MODULE_SHOULD_VISIBLE", null)));
        assertTrue(((BottomNavigationView) b.findViewById(R.id.custom_nav_web)).getMenu().findItem(R.id.action_navigation) != null);
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** The network changes: the device tells the receivers registered by the activity. */
    private void network(WebViewActivity a, NetworkInfo.State state) {
        // The detailed state is taken by name from the state, for example CONNECTED to
        // DetailedState.CONNECTED; "networkInfo" is the key of
        // ConnectivityManager.EXTRA_NETWORK_INFO.
        Intent i = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo", ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(state.name()),
                ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Receivers are matched on action alone and called with the activity as context.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.intentFilter.hasAction(i.getAction())) w.broadcastReceiver.onReceive(a, i);
    }

    @Test
    public void overlayFollowsTheNetworkAndPullReloads() throws Exception {
        WebViewActivity a = open();
        // INDEX_PAGE appears once the first load has finished.
        Device.waitFor(() -> prefs.contains("INDEX_PAGE"));
        network(a, NetworkInfo.State.DISCONNECTED);
        assertEquals(View.VISIBLE, a.findViewById(R.id.dim_layout).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_wifi).getVisibility());
        // Removing it first means the wait after reconnecting proves that a new load wrote it
        // again.
        prefs.edit().remove("INDEX_PAGE").commit();
        network(a, NetworkInfo.State.CONNECTED);
        assertEquals(View.GONE, a.findViewById(R.id.dim_layout).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.no_wifi).getVisibility());
        Device.waitFor(() -> prefs.contains("INDEX_PAGE"));
        assertEquals("indexm.php", prefs.getString("INDEX_PAGE", null));

        View pull = a.findViewById(R.id.pull_me_refresh);
        long t = SystemClock.uptimeMillis();
        // A drag at x 100 from y 10 to 400, 390 px downward in all, is enough to start the
        // pull-to-refresh; all three events share time t.
        for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 400}})
            pull.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 100, e[1], 0));
        WebView web = a.findViewById(R.id.shoolini_web_view);
        // The refresh reloads the web view exactly once.
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void navigationAndDrawerOpenTheirScreens() throws Exception {
        // Location and phone permissions are granted up front, so Shuttle can reach TrackMap
        // without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        WebViewActivity a = open();
        assertTrue(tap(a, "Checkout Book"));
        // Without a login, Checkout Book only shows a toast.
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.market_button).performClick();
        Intent market = Device.started();
        assertEquals(DashboardWebHandler.class.getName(), market.getComponent().getClassName());
        assertEquals(Helper.Companion.getMARKET_URL(), market.getStringExtra("executeUrl"));
        a.findViewById(R.id.btn_instagram11_web).performClick();
        assertEquals(MainCard.class.getName(), started());
        a.findViewById(R.id.btn_device11_web).performClick();
        assertEquals(About.class.getName(), started());
        // With FIRST_TIME_GUARDIAN unset this opens the guardian intro; once it is true, the same
        // button opens Guardian.
        a.findViewById(R.id.btn_sync11_web).performClick();
        assertEquals(GuardianSlides.class.getName(), started());
        prefs.edit().putBoolean("FIRST_TIME_GUARDIAN", true).commit();
        a.findViewById(R.id.btn_sync11_web).performClick();
        assertEquals(Guardian.class.getName(), started());

        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(tap(a, "Shuttle"));
        // Settling lets the launch, which happens after the tap, take place.
        Device.settle();
        assertEquals(TrackMap.class.getName(), started());
        // With both providers off, Shuttle sends the user to the location settings screen instead.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertTrue(tap(a, "Shuttle"));
        Device.settle();
        Intent settings = Device.started();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // The result is delivered for the request made with that settings intent: cancel shows a
        // toast, while RESULT_OK starts TrackMap even though both providers are still off.
        shadowOf(a).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertEquals("Location need to get turn on to get Services", ShadowToast.getTextOfLatestToast());
        shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(TrackMap.class.getName(), started());
        assertTrue(tap(a, "Home"));
        // Home finishes the activity rather than starting another.
        assertTrue(a.isFinishing());
    }
}
