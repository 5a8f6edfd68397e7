/*
 * Checks that WebViewActivity's three offline overlay views follow the connectivity broadcasts.
 * They are hidden at start, shown after a disconnect, left as they are by a broadcast with no
 * network info, and hidden again on connect.
 */
package com.priderel.vws.Services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import com.priderel.vws.R;
import com.priderel.vws.WebViewActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityChangeReceiverTest {

    /** Hands the change to the receiver the screen registered, with the screen as its context, as the device does. */
    private static void network(Activity a, NetworkInfo.State state) {
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // A null state leaves the networkInfo extra out, so the receiver sees a broadcast with no
        // network details.
        if (state != null) change.putExtra("networkInfo", ShadowNetworkInfo.newInstance(state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, state));
        // Calls every registered receiver whose filter has the action directly, with the activity
        // as context.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getIntentFilter().hasAction(change.getAction())) w.getBroadcastReceiver().onReceive(a, change);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertOverlay(Activity a, int visibility) {
        for (int id : new int[]{R.id.no_wifi, R.id.dim_layout, R.id.wifi_background})
            assertEquals(visibility, a.findViewById(id).getVisibility());
    }

    @Test
    public void theScreensOverlayShowsWhileTheNetworkIsDown() {
        WebViewActivity a = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertOverlay(a, View.GONE);
        network(a, NetworkInfo.State.DISCONNECTED);
        assertOverlay(a, View.VISIBLE);
        // A change with no network info must leave the overlay showing.
        network(a, null);
        assertOverlay(a, View.VISIBLE);
        network(a, NetworkInfo.State.CONNECTED);
        assertOverlay(a, View.GONE);
    }
}
