/*
 * Drives the guardian onboarding slides under Robolectric, from phone verification through
 * sign-up, and checks what the flow saves and which screen it opens. Each test gets a slides
 * activity that the field initialisers have already set up. The onboard helper walks the slides by
 * clicking views found by text or id. It hands the phone sign-in page's result back to the slides
 * by hand. Two tests then check the saved prefs against the backend whose base URL comes from the
 * vws.server system property, and the third destroys the slides before the flow ends.
 */
package com.priderel.vws.MyGuardian.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import com.firebase.ui.auth.PhoneSignInActivity;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import com.priderel.vws.WebViewActivity;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GuardianSlidesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * setup() runs create, start and resume, so the slides are already showing when a test begins;
     * JUnit builds a new test instance per test, so each test gets its own slides activity.
     */
    private final ActivityController<GuardianSlides> intro = Robolectric.buildActivity(GuardianSlides.class).setup();
    private final GuardianSlides slides = intro.get();

    /**
     * Depth-first search of the view tree for the first view of the given type whose text equals
     * text; a null text matches any view of that type, and null is returned when nothing matches.
     * The cast means a non-null text must only be used with TextView or a subclass as the type.
     */
    private static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), type, text);
                if (f != null) return f;
            }
        return null;
    }

    /**
     * Throws NullPointerException when no TextView with exactly this text is on screen, so the
     * test fails at the missing label.
     */
    private void tap(Activity a, String text) {
        find(a.getWindow().getDecorView(), TextView.class, text).performClick();
    }

    /** Verifies the number in the sign-in screen, allows, and signs up with this name. */
    private void onboard(String phone, String name, Bitmap photo) throws Exception {
        // Moving on before verification must be refused with this toast, so the number check is
        // exercised first.
        tap(slides, "Next");
        assertEquals("Please verify your number first", ShadowToast.getTextOfLatestToast());
        slides.findViewById(R.id.phone_number).performClick();
        // The click starts the sign-in page for a result; its intent is reused both to build that
        // page and to route the result back.
        Intent signIn = shadowOf(slides).getNextStartedActivityForResult().intent;
        PhoneSignInActivity page = Robolectric.buildActivity(PhoneSignInActivity.class, signIn).setup().get();
        ((EditText) find(page.getWindow().getDecorView(), EditText.class, null)).setText(phone);
        tap(page, "Verify");
        // Robolectric does not pass results between activities, so the page's result code and data
        // are delivered to the slides by hand.
        shadowOf(slides).receiveResult(signIn, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        tap(slides, "Next");
        tap(slides, "Next");
        // Submitting and pressing Done with an empty name must each be refused with their own
        // toast before a name is filled in.
        slides.findViewById(R.id.submit).performClick();
        assertEquals("Username is required", ShadowToast.getTextOfLatestToast());
        tap(slides, "Done");
        assertEquals("Please provide your information", ShadowToast.getTextOfLatestToast());
        ((EditText) slides.findViewById(R.id.username)).setText(name);
        if (photo != null) {
            slides.findViewById(R.id.upload).performClick();
            Intent chooser = shadowOf(slides).getNextStartedActivityForResult().intent;
            // The picker result is faked with the bitmap under the "data" extra, the key a camera
            // thumbnail result uses.
            shadowOf(slides).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        }
        slides.findViewById(R.id.submit).performClick();
        // Sign-up completes asynchronously, so the flow waits until the completion view is shown.
        Device.waitFor(() -> slides.findViewById(R.id.signupdone).isShown());
        tap(slides, "Done");
        // The flag is read from the preferences file named "default", not from the default shared
        // preferences held in pref.
        assertTrue(app.getSharedPreferences("default", Context.MODE_PRIVATE).getBoolean("FIRST_TIME_GUARDIAN", false));
        assertEquals(Guardian.class.getName(), Device.started().getComponent().getClassName());
        // Recorded starts are cleared first, so the final check sees only what destroying a
        // finished flow starts, which must be nothing.
        shadowOf(app).clearNextStartedActivities();
        intro.destroy();
        assertEquals(null, Device.started());
    }

    @Test
    public void aNewNumberSignsUpAndOpensTheGuardianScreen() throws Exception {
        onboard("+91 98111 00077", "Ravi", Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        // The spaced, plus-prefixed input is expected back with only its digits.
        assertEquals("919811100077", pref.getString("validated_number", ""));
        assertEquals("100", pref.getString("country_enum", ""));
        String id = pref.getString("user_id", "");
        // A new account must get a non-empty id other than the known account's "1", plus a
        // non-empty token.
        assertTrue(!id.isEmpty() && !id.equals("1") && !pref.getString("csrf_token", "").isEmpty());
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("vws.server") + "/guardian/user").openConnection();
        c.setDoOutput(true);
        // Writing the form body makes the connection send a POST asking the backend about the new
        // user's image.
        c.getOutputStream().write(("executeImage=true&id=" + id).getBytes("UTF-8"));
        try (InputStream in = c.getInputStream()) {
            // The \A delimiter makes the Scanner return the whole response body as one token.
            JSONObject image = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
            assertFalse(image.getBoolean("error"));
        }
    }

    @Test
    public void aKnownNumberGetsItsOwnAccountBack() throws Exception {
        // No photo is passed, so the upload step is skipped for the known number.
        onboard("+91 98111 00001", "Meera", null);
        // The known number must take the existing-account path, which shows this toast and
        // restores that account's id and token instead of creating new ones.
        assertEquals("Great Lets Go", ShadowToast.getTextOfLatestToast());
        assertEquals("1", pref.getString("user_id", ""));
        assertEquals("c1", pref.getString("csrf_token", ""));
    }

    @Test
    public void leavingBeforeTheEndGoesBackToThePortal() {
        // Recreating is a configuration change rather than leaving, so nothing may be started by
        // it.
        intro.recreate();
        assertEquals(null, Device.started());
        // Destroying before the flow ends must start the web view activity carrying this marker
        // extra.
        intro.destroy();
        Intent back = Device.started();
        assertEquals(WebViewActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("fromGuardian", back.getStringExtra("fromGuardian"));
    }
}
