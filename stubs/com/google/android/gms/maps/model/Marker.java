// Stand-in for Google Maps' Marker: a point of the stand-in map with a title, an icon and an
// info window; remove() takes it off its map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Marker {
    private final Collection<?> owner;
    private LatLng position;
    private BitmapDescriptor icon;
    private boolean infoWindowShown;
    private final String title;

    /** Made by GoogleMap.addMarker, which keeps it in owner. */
    public Marker(MarkerOptions o, Collection<?> owner) {
        if (o.position == null) throw new IllegalArgumentException("no position set");
        this.owner = owner;
        position = o.position;
        title = o.title;
        icon = o.icon;
    }

    public LatLng getPosition() { return position; }

    public void setPosition(LatLng latlng) {
        if (latlng == null) throw new IllegalArgumentException("latlng cannot be null");
        position = latlng;
    }

    public void setIcon(BitmapDescriptor icon) { this.icon = icon; }

    /** As with the real map, only a marker with a title has an info window. */
    public void showInfoWindow() { infoWindowShown = title != null; }

    public void remove() { owner.remove(this); }
}
