/*
 * Loads the stub server's notices into the screen's list for the reader kind stored under
 * CURRENT_NOTIFICATION_USER. emp, user and an unknown kind (both) each see a different list.
 * Tapping a row loads its body into a web view in a bottom sheet, and back collapses the sheet
 * before it closes the screen. page() rebuilds the text the web view would show, so bodies with
 * '#' or '%' are checked whole.
 */
package com.priderel.vws.ShooliniNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.priderel.vws.DataObject.NotificationObject;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ShooliniNotificationTest {

    private static ShooliniNotification open(String who) throws InterruptedException {
        // Written before the build so that the request made on setup already uses this kind.
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putString("CURRENT_NOTIFICATION_USER", who).commit();
        ShooliniNotification screen = Robolectric.buildActivity(ShooliniNotification.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.notification_recyclerView);
        // The rows arrive asynchronously, so the test waits until the first one is laid out.
        Device.waitFor(() -> list.getChildCount() > 0);
        return screen;
    }

    private static List<String> titles(ShooliniNotification screen) {
        RecyclerView list = screen.findViewById(R.id.notification_recyclerView);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.notification_label)).getText().toString());
        return out;
    }

    /** The page a web view makes of the data last loaded: base64 decoded, or else a data URL, cut at '#' and %-decoded. */
    private static String page(ShooliniNotification screen) {
        // Throws if the web view has had no data loaded yet.
        ShadowWebView.LoadData d = shadowOf((WebView) screen.findViewById(R.id.notification_web)).getLastLoadData();
        // For non-base64 data, Uri.parse drops everything after '#' and decodes %-escapes, as a
        // data URL would. So the body at 583 comes back whole only if the screen loads it base64
        // or with those characters escaped.
        return "base64".equals(d.encoding) ? new String(Base64.decode(d.data, Base64.DEFAULT), StandardCharsets.UTF_8)
                : Uri.parse("data:" + d.mimeType + "," + d.data).getSchemeSpecificPart().substring(d.mimeType.length() + 1);
    }

    /** Shows the list again for another kind of reader, as the screen's request does. */
    private static void reload(ShooliniNotification screen, String who, String title) throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE)
                .edit().putString("CURRENT_NOTIFICATION_USER", who).commit();
        // Calls the request directly, then waits for a title that only the new kind's list
        // contains.
        screen.makeNotificationRequest();
        Device.waitFor(() -> titles(screen).contains(title));
    }

    @Test
    public void employeeListOpensAnHtmlBodyAndBackClosesItFirst() throws Exception {
        ShooliniNotification screen = open("emp");
        assertEquals(Arrays.asList("Library hours", "Staff meeting", "Campus closed on Friday"), titles(screen));
        ((RecyclerView) screen.findViewById(R.id.notification_recyclerView)).getChildAt(1).performClick();
        Device.settle();
        // The second emp row is Staff meeting, whose body mentions the faculty meeting.
        assertTrue(page(screen).contains("Faculty meeting"));
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(screen.findViewById(R.id.bottom_sheet));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        screen.onBackPressed();
        Device.settle();
        // The first back only collapses the sheet and keeps the screen open. The second back, at
        // 576, finishes it.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheet.getState());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void anHtmlBodyWithAColourAndAPercentIsShownWhole() throws Exception {
        ShooliniNotification screen = open("emp");
        String body = "<p style=\"color:#c62828\">Fees 100% due by Friday.</p>";
        RecyclerView list = screen.findViewById(R.id.notification_recyclerView);
        ((NotificationAdapter) list.getAdapter()).getNotificationData().add(new NotificationObject.Data("9", "Fees", body, "1", "0", "", "", false));
        // Index 3 is the row just appended after the three loaded ones.
        screen.onNotification(3);
        assertEquals(body, page(screen));
    }

    @Test
    public void aReloadedRowShowsOnlyWhatItsOwnNoticeGives() throws Exception {
        ShooliniNotification screen = open("user");
        RecyclerView list = screen.findViewById(R.id.notification_recyclerView);
        reload(screen, "emp", "Staff meeting");
        // The reused Staff meeting row must not keep the description from the Exam schedule row of
        // the user list it replaced.
        assertEquals("", ((TextView) list.getChildAt(1).findViewById(R.id.notification_desc)).getText().toString());
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.more_there).getVisibility());
        reload(screen, "user", "Exam schedule");
        for (int i = 0; i < list.getChildCount(); i++) list.getChildAt(i).performClick();
        Device.settle();
        // After reloading back to user, no row opens the sheet, so nothing from the emp list is
        // carried over.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(screen.findViewById(R.id.bottom_sheet)).getState());
    }

    @Test
    public void userSeesUserNoticesAndAnUnknownKindOnlyNoticesForAll() throws Exception {
        ShooliniNotification screen = open("user");
        assertEquals(Arrays.asList("Library hours", "Exam schedule", "Campus closed on Friday"), titles(screen));
        TextView html = ((RecyclerView) screen.findViewById(R.id.notification_recyclerView)).getChildAt(1).findViewById(R.id.notification_desc);
        // The description is rendered from HTML to plain text, with surrounding whitespace
        // trimmed.
        assertEquals("The mid-term schedule is out. See the timetable.", html.getText().toString().trim());
        // The unknown kind both sees only the notices that every kind sees.
        assertEquals(Arrays.asList("Library hours", "Campus closed on Friday"), titles(open("both")));
    }
}
