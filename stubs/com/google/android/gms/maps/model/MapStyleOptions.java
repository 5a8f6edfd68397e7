// Stand-in for Google Maps (play-services-maps) MapStyleOptions: a map style's JSON text.
package com.google.android.gms.maps.model;

import android.content.Context;
import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    /** The style, read by the map. */
    public final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId); Scanner s = new Scanner(in, "UTF-8")) {
            return new MapStyleOptions(s.useDelimiter("\\A").hasNext() ? s.next() : "");
        } catch (java.io.IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
