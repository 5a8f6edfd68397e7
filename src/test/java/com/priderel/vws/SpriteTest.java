/*
 * Drives the launcher Sprite and the intro Slides under Robolectric and checks which activity each
 * one starts next. launch() builds the splash, advances the main looper two seconds and reads the
 * class name of the intent Device.started() returns. The first test calls it twice, with the
 * "FIRST_TIME" flag in the "default" preferences set in between, so the order of those steps
 * matters. The intro test walks the slides with press, answers the permission request and checks
 * the dashboard launch and the saved flag.
 */
package com.priderel.vws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import com.priderel.vws.Dashboard.DashboardMyShoolini;
import com.priderel.vws.Utils.MyFirst;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

    /**
     * Idling two simulated seconds lets work the splash delayed by up to that long run before the
     * started intent is read; a null intent here would throw on getComponent().
     */
    private static String launch() {
        Robolectric.buildActivity(Sprite.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Device.started().getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsTheIntroLaterLaunchesTheDashboard() {
        // A fresh test environment has no "FIRST_TIME" flag yet, so the first launch goes to the
        // intro.
        assertEquals(Slides.class.getName(), launch());
        // commit() writes synchronously, so the second launch already sees the flag as true.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putBoolean("FIRST_TIME", true).commit();
        assertEquals(DashboardMyShoolini.class.getName(), launch());
    }

    @Test
    public void backOnTheSplashOpensNothingAfterIt() {
        ActivityController<Sprite> splash = Robolectric.buildActivity(Sprite.class).setup();
        splash.get().onBackPressed();
        // The splash is torn down before the looper is idled, so for assertNull to pass, any
        // launch it still had pending must be dropped along with it.
        splash.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(Device.started());
    }

    /**
     * Depth-first over the whole tree: every shown Button whose text equals label is clicked, not
     * just the first.
     */
    private static void press(View view, String label) {
        if (view instanceof Button && view.isShown() && label.contentEquals(((Button) view).getText())) view.performClick();
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) press(((ViewGroup) view).getChildAt(i), label);
    }

    @Test
    public void introShowsItsSlidesAsksItsPermissionsAndItsFinishOpensTheDashboard() {
        Slides intro = Robolectric.buildActivity(Slides.class).setup().get();
        assertTrue(intro.getSupportFragmentManager().getFragments().get(0) instanceof MyFirst);
        assertTrue(intro.getSupportFragmentManager().getFragments().get(0).getView().isShown());
        press(intro.getWindow().getDecorView(), "Next");
        press(intro.getWindow().getDecorView(), "Done");
        // The shadow keeps the latest requestPermissions call, with its request code and
        // permission names.
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        // containsAll, so the order of the request and any extra permissions do not matter.
        assertTrue(Arrays.asList(asked.requestedPermissions).containsAll(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // permission reads as granted.
        intro.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        assertEquals(DashboardMyShoolini.class.getName(), Device.started().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("FIRST_TIME", false));
    }
}
