// Stand-in for Google Maps (play-services-maps) UiSettings: which gestures the map answers.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean rotate = true, scroll = true;

    public boolean isRotateGesturesEnabled() {
        return rotate;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotate = enabled;
    }

    public void setAllGesturesEnabled(boolean enabled) {
        rotate = scroll = enabled;
    }
}
