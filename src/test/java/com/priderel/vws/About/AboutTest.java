/*
 * Robolectric checks of the About screen, which shows the phone's maker and model, Android
 * release, total memory, build id, IMEI and MAC address. device() sets each of these through the
 * shadows of Build, ActivityManager and TelephonyManager before a screen is built, and ASKED lists
 * the four permissions the screen is expected to ask for. The IMEI is expected only when
 * READ_PHONE_STATE is both granted and allowed by the telephony shadow.
 */
package com.priderel.vws.About;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import com.priderel.vws.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    /**
     * Order matters: the results in the second check are matched to it position by position, with
     * READ_PHONE_STATE third.
     */
    private static final String[] ASKED = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_WIFI_STATE};
    private final Context app = RuntimeEnvironment.getApplication();

    private void device(String maker, String model, String release, String id, long memory, String imei) {
        ShadowBuild.setManufacturer(maker);
        ShadowBuild.setModel(model);
        ShadowBuild.setVersionRelease(release);
        ShadowBuild.setId(id);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.totalMem = memory;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
    }

    private static String text(About a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDeviceAndNoImeiWhenThePhoneGivesNoneOrRefusesIt() {
        // 3221225472 bytes is 3 × 1073741824, shown as "3 GB"; a null device id means the phone
        // reports no IMEI.
        device("xiaomi", "M1", "9", "PKQ1.180904", 3221225472L, null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        About a = Robolectric.buildActivity(About.class).setup().get();
        // The maker is shown with its first letter capitalized, followed by the model.
        assertEquals("Xiaomi M1", text(a, R.id.model_number));
        assertEquals("9", text(a, R.id.os_version));
        assertEquals("3 GB", text(a, R.id.ram_size));
        assertEquals("PKQ1.180904", text(a, R.id.build_number));
        assertEquals("", text(a, R.id.imei_number));
        // 17 characters is six two-digit hex groups with five separators.
        assertEquals(17, text(a, R.id.mac_address).length());

        device("xiaomi", "M1", "10", "QKQ1.190910", 3221225472L, "490154203237518");
        // The IMEI exists here, but the telephony shadow refuses the phone-state read, so the
        // field stays empty.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        assertEquals("", text(Robolectric.buildActivity(About.class).setup().get(), R.id.imei_number));
    }

    @Test
    public void asksForThePermissionsAndShowsTheImeiOnlyWhenAllAreGranted() {
        device("samsung", "SM-G960F", "10", "QP1A.190711", 4026531840L, "490154203237518");
        About a = Robolectric.buildActivity(About.class).setup().get();
        assertEquals("Samsung SM-G960F", text(a, R.id.model_number));
        // 4026531840 bytes is 3.75 × 1073741824, so a fractional size shows as "3.75 GB".
        assertEquals("3.75 GB", text(a, R.id.ram_size));
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Nothing was granted before setup, so all four permissions are asked in one request.
        assertEquals(4, asked.requestedPermissions.length);
        int ok = PackageManager.PERMISSION_GRANTED, no = PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED[0], ASKED[1], ASKED[3]);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        // The results reuse the screen's request code; READ_PHONE_STATE, third, is denied.
        a.onRequestPermissionsResult(asked.requestCode, ASKED, new int[]{ok, ok, no, ok});
        assertEquals("", text(a, R.id.imei_number));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ASKED[2]);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(true);
        a.onRequestPermissionsResult(asked.requestCode, ASKED, new int[]{ok, ok, ok, ok});
        assertEquals("490154203237518", text(a, R.id.imei_number));
    }
}
