/*
 * Tests the enquiry bottom sheet opened from the dashboard. First it checks the validation toasts
 * shown for missing fields. Then it checks successful submissions by reading back what the server
 * at the vws.server address has stored. One form view is reused for all submissions. fill only
 * types and clicks; sent also waits for the outcome and fetches the newest stored enquiry.
 */
package com.priderel.vws.Dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BottomSheetFragmentTest {

    /**
     * Sets all five inputs, with the course given as a spinner position, and clicks apply. The
     * validation toasts are checked right after this returns with no waiting, so those checks run
     * synchronously on click.
     */
    private static void fill(View form, String name, String email, String phone, int course, String message) {
        ((EditText) form.findViewById(R.id.fullName_apply)).setText(name);
        ((EditText) form.findViewById(R.id.email_apply)).setText(email);
        ((EditText) form.findViewById(R.id.phone_apply)).setText(phone);
        ((Spinner) form.findViewById(R.id.course_apply)).setSelection(course);
        ((EditText) form.findViewById(R.id.msg_apply)).setText(message);
        form.findViewById(R.id.apply_now).performClick();
    }

    /** Sends the filled form and returns the enquiry the server then keeps last. */
    private static JSONObject sent(View form, String name, String email, String phone, int course, String message) throws Exception {
        // The toast count is taken before the click so that any new toast ends the wait. Comparing
        // text alone would match the previous success toast on the second submission.
        int toasts = ShadowToast.shownToastCount();
        fill(form, name, email, phone, course, message);
        Device.waitFor(() -> ShadowToast.shownToastCount() > toasts);
        assertEquals("Your Query is submitted successfully!", ShadowToast.getTextOfLatestToast());
        // GET /api/apply returns the stored enquiries as a JSON array. The last element is taken
        // as the one just sent, which assumes the server appends in order.
        JSONArray kept = new JSONArray(new String(new URL(DashboardMyShooliniTest.BASE + "/api/apply").openStream().readAllBytes(), StandardCharsets.UTF_8));
        return kept.getJSONObject(kept.length() - 1);
    }

    @Test
    public void theEnquiryFormChecksItsFieldsAndPostsTheEnquiry() throws Exception {
        DashboardMyShoolini dashboard = Robolectric.buildActivity(DashboardMyShoolini.class).setup().get();
        dashboard.findViewById(R.id.apply_dashboard).performClick();
        // Running the main looper commits the fragment transaction, so the "Apply" fragment and
        // its view can be found.
        shadowOf(Looper.getMainLooper()).idle();
        View form = dashboard.getSupportFragmentManager().findFragmentByTag("Apply").getView();

        // An empty email is rejected before the course is checked.
        fill(form, "Asha Verma", "", "9812345601", 1, "");
        assertEquals("Name and Email is required!", ShadowToast.getTextOfLatestToast());
        // Course position 0 is treated as no course chosen.
        fill(form, "Asha Verma", "asha@example.com", "9812345601", 0, "");
        assertEquals("Please select course", ShadowToast.getTextOfLatestToast());

        JSONObject first = sent(form, "Asha Verma", "asha@example.com", "9812345601", 1, "Is there a hostel?");
        assertEquals("Asha Verma asha@example.com 9812345601 B Tech CSE Is there a hostel?", first.getString("name") + " "
                + first.getString("email") + " " + first.getString("mobile") + " " + first.getString("course") + " " + first.getString("any_query"));
        // An empty phone and an empty query are still accepted. They arrive as empty strings,
        // which is why the expected line has double spaces.
        JSONObject second = sent(form, "Karan Singh", "karan@example.com", "", 3, "");
        assertEquals("Karan Singh karan@example.com  Ph D CSE ", second.getString("name") + " "
                + second.getString("email") + " " + second.getString("mobile") + " " + second.getString("course") + " " + second.getString("any_query"));
    }
}
