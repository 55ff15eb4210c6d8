// Stand-in for Google Maps' UiSettings: the map's control and gesture switches, kept as set.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControls, myLocationButton = true, compass = true, rotateGestures = true, tiltGestures = true;

    UiSettings() {}

    public void setZoomControlsEnabled(boolean enabled) { zoomControls = enabled; }

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButton = enabled; }

    public void setCompassEnabled(boolean enabled) { compass = enabled; }

    public void setRotateGesturesEnabled(boolean enabled) { rotateGestures = enabled; }

    public void setTiltGesturesEnabled(boolean enabled) { tiltGestures = enabled; }
}
