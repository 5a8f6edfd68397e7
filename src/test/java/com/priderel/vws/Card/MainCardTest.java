/*
 * Robolectric tests that drive the card activity through the "default" shared preferences and
 * check its views, toasts, stored keys and launched intents. Each test writes a username or card
 * flags into the preferences before building the activity, so they are in place when the card
 * starts. Refreshes are triggered either by a button click or by a pull gesture on the refresh
 * layout, and the tests then wait for the success toast before reading the result. The helpers
 * decode QR bitmaps with ZXing, read view text, wait for a toast and synthesize a downward drag.
 * Native graphics mode gives the card's bitmaps real pixel data, which the decoding needs.
 */
package com.priderel.vws.Card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.priderel.vws.About.About;
import com.priderel.vws.Dashboard.DashboardMyShoolini;
import com.priderel.vws.Dashboard.DashboardWebHandler;
import com.priderel.vws.Device;
import com.priderel.vws.MyGuardian.Activity.Guardian;
import com.priderel.vws.MyGuardian.Activity.GuardianSlides;
import com.priderel.vws.R;
import com.priderel.vws.ShooliniNotification.ShooliniNotification;
import com.priderel.vws.TrackMap;
import com.priderel.vws.Util;
import com.priderel.vws.Utils.Helper;
import com.priderel.vws.WebViewActivity;
import java.text.SimpleDateFormat;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainCardTest {

    /**
     * The same preferences file the activity uses; Robolectric gives each test a fresh
     * application, so values written here do not carry into the next test.
     */
    private final SharedPreferences pref = RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE);

    /**
     * Gets the bitmap behind the ImageView, hands its ARGB pixels to ZXing as a luminance source,
     * binarizes it and returns the text of whatever supported barcode MultiFormatReader finds. It
     * throws if the drawable is not a BitmapDrawable or if no code is found, so a missing or blank
     * QR fails the test.
     */
    private static String decode(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        // A stride equal to the width packs the rows with no gaps; a 200 by 200 bitmap fills
        // exactly 40000 ints.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

    private static String text(MainCard card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    /**
     * The assertion after the wait makes the test fail with both texts shown if the wait ends
     * without the expected toast.
     */
    private static void waitForToast(String text) throws InterruptedException {
        Device.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    /**
     * A vertical drag at x=100 from y=50 down to y=400, 350 px over 150 ms. All events share the
     * same down time. Two move events give the view a growing drag rather than a jump.
     */
    private static void pull(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
    }

    @Test
    public void refreshButtonFetchesTheCardMakesItsCodesAndItFlips() throws Exception {
        // The username must be stored before the activity is built.
        pref.edit().putString("MAIN_USERNAME", "STU1001").commit();
        MainCard card = Robolectric.buildActivity(MainCard.class).setup().get();
        // With no card generated yet, startup shows the not-generated toast; only its opening
        // words are checked.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Your card is not generated yet!"));
        // In this layout, this button triggers the card refresh.
        card.findViewById(R.id.btn_instagram11_web).performClick();
        waitForToast("Card refreshed successfully");
        assertEquals("STU1001", text(card, R.id.user_code));
        assertEquals("Asha Kumari Verma", text(card, R.id.user_name));
        // The front QR encodes the user code.
        assertEquals("STU1001", decode(card.findViewById(R.id.qrImage)));
        assertEquals("Main Market", text(card, R.id.pickup));
        assertEquals("STU1001 (Student)", text(card, R.id.name));
        assertEquals("STU1001", decode(card.findViewById(R.id.qr_code_back)));
        // The back face is looked up from the root of the view tree that holds hg1. Its parent's
        // visibility shows which face is up: it is GONE while the front shows.
        View back = card.findViewById(R.id.hg1).getRootView().findViewById(R.id.qr_code_back);
        assertEquals(View.GONE, ((View) back.getParent()).getVisibility());
        // Clicking hg flips to the back and clicking hg1 flips to the front again.
        card.findViewById(R.id.hg).performClick();
        assertEquals(View.VISIBLE, ((View) back.getParent()).getVisibility());
        card.findViewById(R.id.hg1).performClick();
        assertEquals(View.GONE, ((View) back.getParent()).getVisibility());
    }

    @Test
    public void cardMadeAtLoginShowsWithoutTransportAndPullFetchesItAgain() throws Exception {
        // Builds the card the same way it is built at login, then waits for the flag that marks it
        // stored.
        Util.INSTANCE.createIdCard(RuntimeEnvironment.getApplication(), "E1002");
        Device.waitFor(() -> pref.getBoolean("CARD_GENERATED", false));
        // BAR_CODE is forced empty before start, so the transport label stays invisible and the
        // pickup text is empty.
        pref.edit().putString("MAIN_USERNAME", "E1002").putString("BAR_CODE", "").commit();
        MainCard card = Robolectric.buildActivity(MainCard.class).setup().get();
        assertEquals("Neha  Sharma", text(card, R.id.user_name));
        assertEquals(View.INVISIBLE, card.findViewById(R.id.textView13).getVisibility());
        assertEquals("", text(card, R.id.pickup));
        pull(card.findViewById(R.id.card_main_refresh));
        waitForToast("Card refreshed successfully");
        // After the pull, the front QR again decodes to the user code.
        assertEquals("E1002", decode(card.findViewById(R.id.qrImage)));
    }

    @Test
    public void refreshNeedsALoginAndAKnownUser() throws Exception {
        MainCard card = Robolectric.buildActivity(MainCard.class).setup().get();
        pull(card.findViewById(R.id.card_main_refresh));
        // With no username stored, the pull only shows this toast, which ends in four dots.
        assertEquals("Please login first....", ShadowToast.getTextOfLatestToast());
        pref.edit().putString("MAIN_USERNAME", "X999").commit();
        // An unknown user makes the refresh fail with an error toast and leaves CARD_GENERATED
        // false.
        card.findViewById(R.id.btn_instagram11_web).performClick();
        waitForToast("Error in creating card...");
        assertFalse(pref.getBoolean("CARD_GENERATED", false));
    }

    @Test
    public void qrCodeIsMadeAnewOnceADay() throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
        String today = f.format(System.currentTimeMillis());
        // DATE_GENERATED is set to the time 86400000 ms (24 hours) earlier, formatted as
        // MM/dd/yyyy, so it reads as yesterday.
        pref.edit().putString("MAIN_USERNAME", "e1001").putBoolean("CARD_GENERATED", true).putString("QR_CODE", "")
                .putString("DATE_GENERATED", f.format(System.currentTimeMillis() - 86400000L)).commit();
        Robolectric.buildActivity(MainCard.class).setup();
        // Starting the activity with an older date rewrites DATE_GENERATED to today and fills
        // QR_CODE.
        Device.waitFor(() -> today.equals(pref.getString("DATE_GENERATED", "")));
        assertEquals(today, pref.getString("DATE_GENERATED", ""));
        String qr = pref.getString("QR_CODE", "");
        assertNotEquals("", qr);
        // QR_CODE is cleared again on the same day. The second start must leave it empty, which
        // shows the code is only made anew when the date differs.
        pref.edit().putString("QR_CODE", "").commit();
        Robolectric.buildActivity(MainCard.class).setup();
        // No change is expected here, so there is no condition to wait for; the test settles
        // instead.
        Device.settle();
        assertEquals("", pref.getString("QR_CODE", ""));
    }

    /**
     * Clicks the menu item at this index and returns the intent that was started, or null if none
     * was started (the check for item 2 relies on this).
     */
    private static Intent tap(ViewGroup items, int index) {
        items.getChildAt(index).performClick();
        return Device.started();
    }

    @Test
    public void navigationAndPanelOpenTheirScreens() throws Exception {
        MainCard card = Robolectric.buildActivity(MainCard.class).setup().get();
        // The first child of the bottom navigation view holds the item views in menu order.
        ViewGroup items = (ViewGroup) ((ViewGroup) card.findViewById(R.id.custom_nav_web)).getChildAt(0);
        assertEquals(ShooliniNotification.class.getName(), tap(items, 3).getComponent().getClassName());
        assertEquals(TrackMap.class.getName(), tap(items, 1).getComponent().getClassName());
        assertEquals(DashboardMyShoolini.class.getName(), tap(items, 0).getComponent().getClassName());
        // Item 2 with no username starts nothing and asks for a login. This toast ends in three
        // dots, unlike the pull's toast.
        assertEquals(null, tap(items, 2));
        assertEquals("Please login first...", ShadowToast.getTextOfLatestToast());
        // The first tap opens the slides. Once FIRST_TIME_GUARDIAN is true, the same button opens
        // Guardian directly.
        card.findViewById(R.id.btn_sync11_web).performClick();
        assertEquals(GuardianSlides.class.getName(), Device.started().getComponent().getClassName());
        pref.edit().putBoolean("FIRST_TIME_GUARDIAN", true).commit();
        card.findViewById(R.id.btn_sync11_web).performClick();
        assertEquals(Guardian.class.getName(), Device.started().getComponent().getClassName());
        card.findViewById(R.id.btn_device11_web).performClick();
        assertEquals(About.class.getName(), Device.started().getComponent().getClassName());
        card.findViewById(R.id.market_button).performClick();
        Intent market = Device.started();
        assertEquals(DashboardWebHandler.class.getName(), market.getComponent().getClassName());
        // The market screen gets its URL in the "executeUrl" extra.
        assertEquals(Helper.Companion.getMARKET_URL(), market.getStringExtra("executeUrl"));
        pref.edit().putString("MAIN_USERNAME", "STU1001").commit();
        // Once a username is stored, item 2 opens the web view, sets ISCHECKOUT and finishes the
        // card activity.
        assertEquals(WebViewActivity.class.getName(), tap(items, 2).getComponent().getClassName());
        assertTrue(pref.getBoolean("ISCHECKOUT", false));
        assertTrue(card.isFinishing());
    }
}
