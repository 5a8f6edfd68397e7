/*
 * Robolectric check that launching Sprite starts Register_Service, which stops itself once
 * created, and that the alarm left behind repeatedly starts the OneTime service.
 */
package com.priderel.vws.Algorithum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import com.priderel.vws.Sprite;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class RegisterServiceTest {

    @Test
    public void eachStartSchedulesOneTimeEveryThirtyMinutesOnce() {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Two launches: the alarm count staying at 1 after the second shows a relaunch replaces
        // the alarm rather than adding one.
        for (int launch = 0; launch < 2; launch++) {
            Robolectric.buildActivity(Sprite.class).setup();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(Register_Service.class.getName(), started.getComponent().getClassName());
            Register_Service service = Robolectric.buildService(Register_Service.class, started).create().get();
            assertTrue(shadowOf(service).isStoppedBySelf());
            assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        }
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 30 × 60 × 1000 = 1 800 000 ms, half an hour between wake-up alarms.
        assertEquals(30 * 60 * 1000L, alarm.getIntervalMs());
        // The alarm's PendingIntent starts a service, and its saved intent names OneTime.
        assertTrue(shadowOf(alarm.operation).isServiceIntent());
        assertEquals(OneTime.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
