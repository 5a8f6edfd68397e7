/*
 * Robolectric check of issuing a library book by barcode from the web portal: a logged-in user
 * taps the portal's checkout link, which starts the Scanner screen, and the scanned code is handed
 * back to WebViewActivity as an activity result. Each result adds a ScannerFragment sheet whose
 * header, name, borrower, due date, image and colour report the outcome, and only a successful
 * issue sends the web view to the library page.
 */
package com.priderel.vws.Activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import com.priderel.vws.Device;
import com.priderel.vws.R;
import com.priderel.vws.Utils.Helper;
import com.priderel.vws.WebViewActivity;
import com.priderel.vws.WebViewActivityTest;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

    /** Hands the scanned code back to the portal, waits for the answer sheet and returns its view. */
    private static View scan(WebViewActivity a, Intent request, String code) throws InterruptedException {
        // The sheet is found as the fragment added after those already present, so its index is
        // the old count.
        int before = a.getSupportFragmentManager().getFragments().size();
        // The scan comes back as a RESULT_OK answer to the Scanner request, carrying the code
        // under "SCAN_RESULT".
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        Device.waitFor(() -> a.getSupportFragmentManager().getFragments().size() > before);
        Fragment sheet = a.getSupportFragmentManager().getFragments().get(before);
        assertTrue(sheet instanceof ScannerFragment);
        return sheet.getView();
    }

    private static String text(View v, int id) {
        TextView t = v.findViewById(id);
        // A hidden field reads as null, so the checks can tell an empty field from one that is not
        // shown.
        return t.getVisibility() == View.VISIBLE ? t.getText().toString() : null;
    }

    @Test
    public void scannedBookIsIssuedShownAndTheLibraryOpens() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("default", Context.MODE_PRIVATE).edit()
                .putString("USERNAME", "STU1002").putString("MAIN_USERNAME", "STU1002").commit();
        WebViewActivity a = WebViewActivityTest.open();
        WebView web = a.findViewById(R.id.shoolini_web_view);
        // Redirects are not followed: the login is posted directly and its redirect target, read
        // from the Location header, is loaded into the web view.
        HttpURLConnection login = (HttpURLConnection) new URL(Helper.Companion.getMAIN_URL() + "/login").openConnection();
        login.setInstanceFollowRedirects(false);
        login.setDoOutput(true);
        login.getOutputStream().write("username=STU1002&password=karan123".getBytes());
        web.loadUrl(login.getHeaderField("Location"));
        assertTrue(WebViewActivityTest.tap(a, "Checkout Book"));
        // The intent the tap started must name Scanner; it is reused both to build that screen and
        // as the request the scans answer.
        Intent request = Device.started();
        assertEquals(Scanner.class.getName(), request.getComponent().getClassName());
        Scanner scanner = Robolectric.buildActivity(Scanner.class, request).setup().get();
        assertEquals("You are logged in as STU1002", ((TextView) scanner.findViewById(R.id.logged_as)).getText().toString());

        View sheet = scan(a, request, "B0003");
        assertEquals("Book issued", text(sheet, R.id.book_issued_header));
        assertEquals("Principles of Economics", text(sheet, R.id.book_issued_name));
        assertEquals("Karan Singh", text(sheet, R.id.book_issued_to));
        assertNotNull(text(sheet, R.id.book_due_date));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.book_issued_image).getVisibility());
        assertEquals(a.getResources().getColor(R.color.Green), ((TextView) sheet.findViewById(R.id.book_issued_header)).getCurrentTextColor());
        assertEquals(Helper.Companion.getLIBRARY_URL(), shadowOf(web).getLastLoadedUrl());

        // Moving the web view back to the portal root lets the later checks show that failed scans
        // do not load the library page.
        web.loadUrl(Helper.Companion.getMAIN_URL());
        // Scanning the same book again finds it already out, reported in red.
        sheet = scan(a, request, "B0003");
        assertEquals("Already issued to Karan Singh", text(sheet, R.id.book_issued_header));
        assertEquals(a.getResources().getColor(R.color.red), ((TextView) sheet.findViewById(R.id.book_issued_header)).getCurrentTextColor());
        sheet = scan(a, request, "X404");
        assertEquals("No book with barcode X404", text(sheet, R.id.book_issued_header));
        // For an unknown barcode the name field is hidden.
        assertEquals(null, text(sheet, R.id.book_issued_name));
        assertEquals(Helper.Companion.getMAIN_URL(), shadowOf(web).getLastLoadedUrl());
    }
}
