package com.priderel.vws;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import com.priderel.vws.Dashboard.DashboardMyShoolini;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SpriteTest {

    private static String launch() {
        Robolectric.buildActivity(Sprite.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Device.started().getComponent().getClassName();
    }

    @Test
    public void firstLaunchShowsTheIntroLaterLaunchesTheDashboard() {
        assertEquals(Slides.class.getName(), launch());
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putBoolean("FIRST_TIME", true).commit();
        assertEquals(DashboardMyShoolini.class.getName(), launch());
    }
}
