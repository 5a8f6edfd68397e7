/*
 * Drives the dashboard web screen in one long Robolectric test. The screen opens a link passed in
 * the intent, or a default page when there is none, and the test then exercises back navigation,
 * the error page, the file chooser round trip, download handoff and the bottom navigation. Shadows
 * expose the WebView's last loaded URL and its installed clients so the test can read and call
 * them directly. Device.started returns each activity the screen launches, in launch order.
 */
package com.priderel.vws.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import com.priderel.vws.ShooliniNotification.ShooliniNotification;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DashboardWebHandlerTest {
    private static final String BASE = DashboardMyShooliniTest.BASE;

    @Test
    public void opensTheGivenLinkOrTheDefaultPageAndNavigates() throws Exception {
        // The executeUrl extra names the page to open; without it the screen loads BASE + "/web",
        // which the second screen below checks.
        DashboardWebHandler given = Robolectric.buildActivity(DashboardWebHandler.class,
                new Intent().putExtra("executeUrl", BASE + "/web/events/fest")).setup().get();
        ShadowWebView web = shadowOf((WebView) given.findViewById(R.id.dashboard_web_view));
        assertEquals(BASE + "/web/events/fest", web.getLastLoadedUrl());
        // Two history entries let the WebView go back, so the back key is consumed and calls
        // goBack once instead of closing the screen.
        web.pushEntryToHistory(BASE + "/web/events/fest");
        web.pushEntryToHistory(BASE + "/web/events/fest/programme");
        assertTrue(given.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, web.getGoBackInvocations());
        // Error code -2 makes the client swap the page for the bundled error asset, and opening
        // that asset proves it ships with the app.
        web.getWebViewClient().onReceivedError(given.findViewById(R.id.dashboard_web_view), -2, "net::ERR_NAME_NOT_RESOLVED", BASE + "/web/events/fest");
        assertEquals("file:///android_asset/dashboard_error.html", web.getLastLoadedUrl());
        given.getAssets().open("dashboard_error.html").close();

        // A single-slot array lets the lambda store the Uri array that the chooser callback
        // receives.
        Uri[][] chosen = new Uri[1][];
        web.getWebChromeClient().onShowFileChooser(null, (ValueCallback<Uri[]>) uris -> chosen[0] = uris, null);
        Intent chooser = Device.started();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        // The picked content Uri, fed back as the chooser's result, must reach the callback
        // unchanged.
        shadowOf(given).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/7")));
        assertEquals("content://media/external/images/7", chosen[0][0].toString());
        // Starting a download hands the file URL to another activity instead of fetching it inside
        // the WebView.
        web.getDownloadListener().onDownloadStart(BASE + "/web/brochure.pdf", "", "", "application/pdf", 10);
        assertEquals(BASE + "/web/brochure.pdf", Device.started().getDataString());

        // This screen's menu has no dashboard entry, and tapping Home finishes the screen.
        assertNull(((android.support.design.widget.BottomNavigationView) given.findViewById(R.id.custom_nav)).getMenu().findItem(R.id.action_navigation_dash));
        DashboardMyShooliniTest.tap(given, "Home");
        assertTrue(given.isFinishing());

        // Committed before the second screen is built, so the Notifications tap below runs against
        // a menu created with this setting.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                .putString("NOTIFICATION_MODULE_SHOULD_VISIBLE", "1").commit();
        DashboardWebHandler plain = Robolectric.buildActivity(DashboardWebHandler.class).setup().get();
        assertEquals(BASE + "/web", shadowOf((WebView) plain.findViewById(R.id.dashboard_web_view)).getLastLoadedUrl());
        DashboardMyShooliniTest.tap(plain, "Notifications");
        assertEquals(ShooliniNotification.class.getName(), Device.started().getComponent().getClassName());
        assertFalse(plain.isFinishing());
    }
}
