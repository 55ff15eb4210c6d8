// Stand-in for Google Maps' Circle: a circle (radius in metres) of the stand-in map.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class Circle {
    private final Collection<?> owner;
    final CircleOptions options;

    /** Made by GoogleMap.addCircle, which keeps it in owner. */
    public Circle(CircleOptions o, Collection<?> owner) {
        if (o.center == null) throw new IllegalArgumentException("no center set");
        options = o;
        this.owner = owner;
    }

    public void remove() { owner.remove(this); }
}
