// Stand-in for Google Maps' CameraUpdate: a camera move that GoogleMap applies to its camera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    CameraUpdate() {}

    /** The camera after this update, given the current one and the map view's size in pixels. */
    abstract CameraPosition apply(CameraPosition current, int width, int height, float density);
}
