// Stand-in for Google Maps' MarkerOptions (Google's maps library lives in Google Play services): a marker's settings.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private BitmapDescriptor icon;
    private boolean draggable;
    private String title;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    /**
     * The icon and draggable values only reach toString, since this stub has no getIcon or
     * isDraggable, which Google Maps' MarkerOptions provides.
     */
    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "MarkerOptions{position=" + position + ", title=" + title + ", icon=" + icon + ", draggable=" + draggable + "}";
    }
}
