// Stand-in for Google Maps (play-services-maps) Marker: a marker's state, kept on its map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** What the map holding a marker does for it. */
    public interface Owner {
        void remove(Marker marker);

        void showInfoWindow(Marker marker);

        boolean isInfoWindowShown(Marker marker);

        void moved(Marker marker);
    }

    private final Owner owner;
    private LatLng position;
    private String title, snippet;
    private Object tag;
    private BitmapDescriptor icon;
    private boolean draggable, flat, visible = true;
    private float rotation, anchorU, anchorV;

    public Marker(MarkerOptions o, Owner owner) {
        this.owner = owner;
        position = o.position;
        title = o.title;
        icon = o.icon;
        draggable = o.draggable;
        flat = o.flat;
        anchorU = o.anchorU;
        anchorV = o.anchorV;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        owner.moved(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    /**
     * The icon is stored but has no getter, so nothing can draw it, unlike Google Maps, where the
     * marker's image changes on the map.
     */
    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    /**
     * The anchor is only stored, with no getter, unlike Google Maps, where it shifts the image.
     */
    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public void showInfoWindow() {
        owner.showInfoWindow(this);
    }

    public boolean isInfoWindowShown() {
        return owner.isInfoWindowShown(this);
    }

    public void remove() {
        owner.remove(this);
    }
}
