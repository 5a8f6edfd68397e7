/*
 * Opens the About screen and checks how it asks for its four permissions across three resumes.
 * When a permission is refused and not to be asked again, it offers the app's settings page. When
 * refused once, it gives the reason and Grant asks again. When all are granted, no dialog appears
 * and the device id is shown.
 */
package com.priderel.vws;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.priderel.vws.About.About;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    /**
     * The order matters, because assertArrayEquals compares the requests element by element.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE};

    @Test
    public void asksForThePermissionsUntilAllAreGranted() {
        // Wi-Fi state is already granted, yet the request at 420 still lists all four permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        ActivityController<About> c = Robolectric.buildActivity(About.class).setup();
        assertArrayEquals(ASKED, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);
        while (shadowOf(c.get()).getNextStartedActivityForResult() != null) ;

        // Refused and not to be asked again: the app's settings are offered.
        c.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the click posted to the main looper, so the started activity is recorded
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(c.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + RuntimeEnvironment.getApplication().getPackageName(), settings.getDataString());

        // Refused once: the reason is given, and Grant asks again.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        // Each resume runs the permission check again.
        c.pause().resume();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(ASKED, shadowOf(c.get()).getLastRequestedPermission().requestedPermissions);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
        // Resetting first means a null latest dialog proves this resume built no dialog.
        ShadowDialog.reset();
        c.pause().resume();
        assertNull(ShadowDialog.getLatestDialog());
        // The number shown is the device id the telephony shadow was given at 439.
        assertEquals("356938035643809", ((TextView) c.get().findViewById(R.id.imei_number)).getText().toString());
    }
}
