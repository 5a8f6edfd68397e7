// Stand-in for the picker screen of Google Play services places (play-services-places): lists the
// places near the last known fix, from the Places web service's nearby search at the base
// System.getProperty("vws.server"), and returns the one the user taps. Declare it in the manifest.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import com.google.android.gms.location.FusedLocationProviderApi;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import org.json.JSONArray;
import org.json.JSONObject;

public class PlacePickerActivity extends Activity {
    private LinearLayout list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Pick a place");
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        Location here = lastFix();
        if (here == null) {
            row("No location fix yet");
            return;
        }
        String url = System.getProperty("vws.server", "https://maps.googleapis.com")
                + "/maps/api/place/nearbysearch/json?location=" + here.getLatitude() + "," + here.getLongitude();
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) body.write(buffer, 0, n);
                JSONArray results = new JSONObject(body.toString("UTF-8")).getJSONArray("results");
                runOnUiThread(() -> show(results));
            } catch (Exception e) {
                Log.e("PlacePicker", "nearby search failed", e);
                runOnUiThread(() -> row("No places found"));
            }
        }).start();
    }

    private Location lastFix() {
        try {
            return FusedLocationProviderApi.newest(this);
        } catch (SecurityException e) {
            Log.e("PlacePicker", "no location permission", e);
            return null;
        }
    }

    private TextView row(String text) {
        TextView row = new TextView(this);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        row.setPadding(pad, pad, pad, pad);
        row.setText(text);
        list.addView(row);
        return row;
    }

    private void show(JSONArray results) {
        if (results.length() == 0) row("No places found");
        for (int i = 0; i < results.length(); i++) {
            JSONObject place = results.optJSONObject(i);
            JSONObject at = place.optJSONObject("geometry").optJSONObject("location");
            row(place.optString("name") + "\n" + place.optString("formatted_address")).setOnClickListener(v -> {
                // Only the tapped place's coordinates go back, so PlacePicker.getPlace yields a
                // Place with a position alone, whereas the library's Place also gives its name,
                // address and id.
                setResult(RESULT_OK, new Intent().putExtra("lat", at.optDouble("lat")).putExtra("lng", at.optDouble("lng")));
                finish();
            });
        }
    }
}
