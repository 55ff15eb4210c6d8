// Stand-in for Google Maps' Polyline: a line through points of the stand-in map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Polyline {
    private final Collection<?> owner;
    final PolylineOptions options;

    /** Made by GoogleMap.addPolyline, which keeps it in owner. */
    public Polyline(PolylineOptions o, Collection<?> owner) {
        options = o;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }
}
