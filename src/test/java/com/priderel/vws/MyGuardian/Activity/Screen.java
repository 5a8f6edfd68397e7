package com.priderel.vws.MyGuardian.Activity;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomNavigationView;
import android.view.ViewGroup;
import android.widget.TextView;
import com.priderel.vws.Device;
import com.priderel.vws.MyGuardian.Utils.BackgroundService;
import com.priderel.vws.R;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** What the guardian screen's tests share: the stub server's MyGuardian requests, the screen with its service bound, its dialogs. */
final class Screen {
    private static ActivityController<Guardian> opened;

    /** Posts a form to the stub server as the app does, and reads the reply. */
    static JSONObject post(String path, String... form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("vws.server") + "/guardian/" + path).openConnection();
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        for (int k = 0; k < form.length; k += 2) body.append(k == 0 ? "" : "&").append(form[k]).append('=').append(URLEncoder.encode(form[k + 1], "UTF-8"));
        c.getOutputStream().write(body.toString().getBytes("UTF-8"));
        return new JSONObject(new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next());
    }

    /** A walking trip from 30.86,77.11 to 30.87,77.12 that user 1 (Meera) starts with these "number&name" guardians. */
    static JSONObject trip(String... guardians) throws Exception {
        JSONObject contacts = new JSONObject();
        for (int k = 0; k < guardians.length; k++) contacts.put("contacts" + k, guardians[k]);
        return post("trip", "user_id", "1", "username", "Meera", "latitude_start", "30.86", "longitude_start", "77.11", "latitude_end", "30.87",
                "longitude_end", "77.12", "travel_time", "12 mins", "arrival_text", "5:10 PM arrival", "time_distance_text", "12 mins / 1 km",
                "travel_mode", "walking", "status", "0", "csrf_token", "c1", "contacts", contacts.toString());
    }

    /** Meera's trip under way on this device, as its start leaves the prefs that these jobs read. Returns the trip_id. */
    static String onTrip(String... guardians) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (String g : guardians)
            app.getSharedPreferences("guardian_contact_hash", 0).edit().putString(g.split("&")[0], new JSONObject()
                    .put("phone_number", g.split("&")[0]).put("name", g.split("&")[1]).put("id", g.split("&")[0]).toString()).commit();
        JSONObject trip = trip(guardians);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("user_id", "1").putString("validated_number", "919811100001")
                .putString("csrf_token", "c1").putString("country_enum", "100").putInt("route_mode", 7).putString("org_lat", "30.86")
                .putString("org_lon", "77.11").putString("target_lat", "30.87").putString("target_lon", "77.12").putString("duration_long", "720")
                .putString("trip_id", trip.getString("trip_id")).putString("slug", trip.getString("slug")).putInt("current_mode", 1).commit();
        return trip.getString("trip_id");
    }

    /** Meera's position as her app posts it. */
    static void step(String tripId, String lat, String lng) throws Exception {
        post("trip", "trip_id", tripId, "latitude", lat, "longitude", lng, "phone", "919811100001", "user_id", "1", "username", "Meera",
                "status", "status_normal", "coordinate_update", "true", "csrf_token", "c1");
    }

    /** The trips the server lists for this guardian number. */
    static JSONArray watched(String number) throws Exception {
        return post("user", "guardian_id", number, "csrf_token", "c1").getJSONArray("guardian");
    }

    /** The status (last alert or connect) of a trip watched by 919811100002. */
    static String status(String tripId) {
        try {
            JSONArray trips = watched("919811100002");
            for (int i = 0; i < trips.length(); i++)
                if (trips.getJSONObject(i).getString("trip_id").equals(tripId)) return trips.getJSONObject(i).getString("status");
            return null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the guardian screen as the device does: permissions granted, its service bound, its map ready. */
    static ActivityController<Guardian> open(Intent intent) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, BackgroundService.class),
                new ComponentName(app, BackgroundService.class), service.onBind(null));
        ActivityController<Guardian> screen = Robolectric.buildActivity(Guardian.class, intent).setup();
        Device.waitFor(() -> screen.get().getMMap() != null);
        return opened = screen;
    }

    static ActivityController<Guardian> open() throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), Guardian.class));
    }

    /** Answers a countdown left running and leaves the screen, so that no timer of one test runs into the next. */
    static void close() {
        if (countdown() != null) countdown().findViewById(R.id.areYouOk).performClick();
        if (opened != null) opened.pause();
        opened = null;
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands an intent the app started to the screen already up (singleTask), as the system does. */
    static void deliver(ActivityController<Guardian> screen, Intent intent) {
        screen.pause().newIntent(intent).resume();
    }

    static void tapNav(Guardian screen, int item) {
        ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.custom_nav)).getChildAt(0)).getChildAt(item).performClick();
    }

    static String navTitle(Guardian screen, int item) {
        return ((BottomNavigationView) screen.findViewById(R.id.custom_nav)).getMenu().getItem(item).getTitle().toString();
    }

    /** The are-you-OK countdown, if it is showing. */
    static Dialog countdown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.timer) != null ? d : null;
    }

    /** The message of the latest dialog the app built with a text view. */
    static String dialogText() {
        return ((TextView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getText().toString();
    }

    static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
