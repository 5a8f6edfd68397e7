// Stand-in for Google Maps (play-services-maps) GoogleMap. No map is drawn (a renderer is not rebuilt):
// the markers, lines, camera, style and listeners the app sets are kept as plain state on a plain view.
// The view answers as a map does: a drag moves the camera, a tap on a marker clicks it (by default its
// info window, the adapter's view, is laid over the map, and clicking that is the info-window click),
// and the my-location button (view 2, beside view 1 in one RelativeLayout) recentres on the last fix.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import com.google.android.gms.location.FusedLocationProviderApi;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    /**
     * Every move the stub starts reports 3, the developer-animation reason, even after a marker
     * tap or the my-location button, where the library reports 2, REASON_API_ANIMATION.
     */
    private static final int GESTURE = 1, BY_APP = 3;

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveCanceledListener {
        void onCameraMoveCanceled();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    final FrameLayout view;
    private final Button myLocationButton;
    private final float density;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> lines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private MapStyleOptions style;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean buildings, traffic, myLocation;
    private OnMarkerDragListener markerDrag;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClick;
    private OnCameraMoveStartedListener moveStarted;
    private OnCameraMoveCanceledListener moveCanceled;
    private OnCameraIdleListener idle;
    private OnMyLocationButtonClickListener myLocationClick;
    private OnMarkerClickListener markerClick;
    private Marker infoMarker;
    private View infoWindow;
    private Runnable pending;
    private CancelableCallback pendingCallback;
    private float downX, downY, lastX, lastY;
    private boolean dragging;

    private final Marker.Owner owner = new Marker.Owner() {
        public void remove(Marker marker) {
            markers.remove(marker);
            if (infoMarker == marker) hideInfoWindow();
        }

        public void showInfoWindow(Marker marker) {
            GoogleMap.this.showInfoWindow(marker);
        }

        public boolean isInfoWindowShown(Marker marker) {
            return infoMarker == marker;
        }

        public void moved(Marker marker) {
            if (infoMarker == marker) placeInfoWindow();
        }
    };

    GoogleMap(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        view = new FrameLayout(context);
        RelativeLayout controls = new RelativeLayout(context);
        View compass = new View(context);
        compass.setId(1);
        controls.addView(compass, new RelativeLayout.LayoutParams(0, 0));
        myLocationButton = new Button(context);
        myLocationButton.setId(2);
        myLocationButton.setText("\u25CE");
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(v -> {
            if (myLocationClick != null && myLocationClick.onMyLocationButtonClick()) return;
            LatLng here = lastFix();
            if (here != null) animateCamera(CameraUpdateFactory.newLatLng(here));
        });
        RelativeLayout.LayoutParams corner = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        corner.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        corner.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        controls.addView(myLocationButton, corner);
        view.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        view.setOnTouchListener(this::touch);
    }

    private LatLng lastFix() {
        Location newest;
        try {
            newest = FusedLocationProviderApi.newest(view.getContext());
        } catch (SecurityException e) {
            return null;
        }
        return newest == null ? null : new LatLng(newest.getLatitude(), newest.getLongitude());
    }

    private boolean touch(View v, MotionEvent e) {
        float x = e.getX(), y = e.getY();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = x;
            downY = lastY = y;
            dragging = false;
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only a one-finger drag moves the camera in this stub; the library's pinch, rotate,
            // tilt and fling gestures do nothing here.
            if (!dragging && uiSettings.scroll && Math.hypot(x - downX, y - downY) > ViewConfiguration.get(v.getContext()).getScaledTouchSlop()) {
                dragging = true;
                cancelPending();
                if (moveStarted != null) moveStarted.onCameraMoveStarted(GESTURE);
            }
            if (dragging) {
                Projection p = getProjection();
                Point centre = p.toScreenLocation(camera.target);
                camera = new CameraPosition(p.fromScreenLocation(centre.x - (x - lastX), centre.y - (y - lastY)), camera.zoom, camera.tilt, camera.bearing);
                placeInfoWindow();
                lastX = x;
                lastY = y;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            if (!dragging) tap(x, y);
            else if (idle != null) idle.onCameraIdle();
        }
        return true;
    }

    private void tap(float x, float y) {
        Projection p = getProjection();
        Marker hit = null;
        for (Marker m : markers) {
            Point at = p.toScreenLocation(m.getPosition());
            // A marker counts as hit within 32 dp of its position, and the later one in the list
            // wins, rather than the tap being tested against its icon as in the library.
            if (m.isVisible() && Math.hypot(at.x - x, at.y - y) <= 32 * density) hit = m;
        }
        if (hit == null) {
            hideInfoWindow();
        } else if (markerClick == null || !markerClick.onMarkerClick(hit)) {
            hit.showInfoWindow();
            animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
        }
    }

    private void showInfoWindow(Marker marker) {
        hideInfoWindow();
        View window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
        FrameLayout frame = new FrameLayout(view.getContext());
        if (window == null) {
            window = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoContents(marker);
            frame.setBackgroundColor(Color.WHITE);
        }
        if (window == null) {
            if (marker.getTitle() == null) return;
            TextView text = new TextView(view.getContext());
            text.setText(marker.getSnippet() == null ? marker.getTitle() : marker.getTitle() + "\n" + marker.getSnippet());
            window = text;
        }
        // Unlike the library, which draws the adapter's view as an image, this stub lays the view
        // itself over the map, so the view's own buttons and listeners work and later changes to
        // it show at once.
        if (window.getParent() != null) ((ViewGroup) window.getParent()).removeView(window);
        frame.addView(window);
        frame.setOnClickListener(v -> {
            if (infoWindowClick != null) infoWindowClick.onInfoWindowClick(marker);
        });
        infoMarker = marker;
        infoWindow = frame;
        view.addView(frame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        placeInfoWindow();
    }

    private void hideInfoWindow() {
        if (infoWindow != null) view.removeView(infoWindow);
        infoWindow = null;
        infoMarker = null;
    }

    /** Above its marker, raised by a marker's height. */
    private void placeInfoWindow() {
        if (infoWindow == null) return;
        infoWindow.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        Point at = getProjection().toScreenLocation(infoMarker.getPosition());
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) infoWindow.getLayoutParams();
        lp.leftMargin = at.x - infoWindow.getMeasuredWidth() / 2;
        // The window sits a fixed 40 dp above the position, whatever the marker's icon or
        // info-window anchor, whereas the library places it at that anchor.
        lp.topMargin = at.y - infoWindow.getMeasuredHeight() - (int) (40 * density);
        infoWindow.setLayoutParams(lp);
    }

    /** The camera that shows bounds, with pad pixels around them, in the view. */
    CameraPosition fit(LatLngBounds bounds, int pad) {
        double x1 = Projection.x(bounds.southwest.longitude), x2 = Projection.x(bounds.northeast.longitude);
        double y1 = Projection.y(bounds.northeast.latitude), y2 = Projection.y(bounds.southwest.latitude);
        double w = view.getWidth() - padding[0] - padding[2] - 2 * pad, h = view.getHeight() - padding[1] - padding[3] - 2 * pad;
        float zoom = camera.zoom;
        if (w > 0 && h > 0)
            zoom = (float) Math.min(21, Math.log(Math.min(w / Math.max(x2 - x1, 1e-9), h / Math.max(y2 - y1, 1e-9)) / (256 * density)) / Math.log(2));
        return new CameraPosition(Projection.at((x1 + x2) / 2, (y1 + y2) / 2), zoom, 0, 0);
    }

    private void cancelPending() {
        if (pending == null) return;
        handler.removeCallbacks(pending);
        CancelableCallback callback = pendingCallback;
        pending = null;
        pendingCallback = null;
        if (callback != null) callback.onCancel();
        if (moveCanceled != null) moveCanceled.onCameraMoveCanceled();
    }

    public void moveCamera(CameraUpdate update) {
        cancelPending();
        if (moveStarted != null) moveStarted.onCameraMoveStarted(BY_APP);
        camera = update.apply(this);
        placeInfoWindow();
        handler.post(() -> {
            if (idle != null) idle.onCameraIdle();
        });
    }

    public void animateCamera(CameraUpdate update) {
        // With no delay the camera jumps on the next main-loop turn, whereas the library animates
        // over a default duration.
        animateCamera(update, 0, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, 0, callback);
    }

    /** The camera arrives after durationMs, unless another move or a drag cancels it first. */
    public void animateCamera(CameraUpdate update, int durationMs, CancelableCallback callback) {
        cancelPending();
        if (moveStarted != null) moveStarted.onCameraMoveStarted(BY_APP);
        CameraPosition to = update.apply(this);
        pendingCallback = callback;
        pending = () -> {
            pending = null;
            pendingCallback = null;
            // The camera jumps straight to its end position, where the library moves it through
            // the positions in between.
            camera = to;
            placeInfoWindow();
            if (callback != null) callback.onFinish();
            if (idle != null) idle.onCameraIdle();
        };
        // A duration of 0 or less runs on the next main-loop turn in this stub, whereas the
        // library throws IllegalArgumentException for it.
        handler.postDelayed(pending, durationMs);
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), padding, density);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, owner);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, lines);
    }

    public void clear() {
        markers.clear();
        lines.clear();
        hideInfoWindow();
    }

    /** True when the style is JSON; null clears it. */
    public boolean setMapStyle(MapStyleOptions style) {
        try {
            if (style != null) new JSONArray(style.json);
            this.style = style;
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isBuildingsEnabled() {
        return buildings;
    }

    public void setBuildingsEnabled(boolean enabled) {
        buildings = enabled;
    }

    public boolean isTrafficEnabled() {
        return traffic;
    }

    public void setTrafficEnabled(boolean enabled) {
        traffic = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocation;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // No permission is checked and no location dot is drawn; the library throws
        // SecurityException when enabled without location permission.
        myLocation = enabled;
        myLocationButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    /** Nothing is loaded here: the callback runs once the view is laid out. */
    public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
        view.post(callback::onMapLoaded);
    }

    /** Markers are not dragged by touch here. */
    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        markerDrag = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClick = listener;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        moveStarted = listener;
    }

    public void setOnCameraMoveCanceledListener(OnCameraMoveCanceledListener listener) {
        moveCanceled = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idle = listener;
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationClick = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClick = listener;
    }
}
