// Stand-in for Google Maps' GoogleMap (the renderer is not rebuilt: SupportMapFragment shows a
// plain view). It keeps the markers, circles, polylines, camera, map type and settings the app
// gives it. Camera moves apply at once, clamped to the zoom range, and tell the move listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.view.View;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    private static final float MIN_ZOOM = 2f, MAX_ZOOM = 21f;
    private final Context context;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled, indoorEnabled = true, buildingsEnabled = true, myLocationEnabled;
    private OnCameraMoveListener cameraMoveListener;
    View view;

    GoogleMap(Context context) {
        this.context = context;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options, markers);
        markers.add(m);
        return m;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle c = new Circle(options, circles);
        circles.add(c);
        return c;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline p = new Polyline(options, polylines);
        polylines.add(p);
        return p;
    }

    public final void clear() {
        markers.clear();
        circles.clear();
        polylines.clear();
    }

    public final void moveCamera(CameraUpdate update) {
        int w = view == null ? 0 : view.getWidth(), h = view == null ? 0 : view.getHeight();
        CameraPosition c = update.apply(camera, w, h, context.getResources().getDisplayMetrics().density);
        camera = new CameraPosition(c.target, Math.max(MIN_ZOOM, Math.min(maxZoom, c.zoom)), c.tilt, c.bearing);
        // Fires once per move in this stub, whereas Google Maps may call it repeatedly while the
        // camera is moving.
        if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
    }

    /**
     * Jumps at once, like moveCamera, whereas Google Maps animates the camera over time.
     */
    public final void animateCamera(CameraUpdate update) { moveCamera(update); }

    public final CameraPosition getCameraPosition() { return camera; }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, maxZoomPreference));
        if (camera.zoom > maxZoom) moveCamera(CameraUpdateFactory.newCameraPosition(camera));
    }

    public final void setMapType(int type) { mapType = type; }

    public final void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }

    public final boolean setIndoorEnabled(boolean enabled) { indoorEnabled = enabled; return true; }

    public final void setBuildingsEnabled(boolean enabled) { buildingsEnabled = enabled; }

    /**
     * No permission check in this stub; Google Maps throws SecurityException when no location
     * permission is granted.
     */
    public final void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public final UiSettings getUiSettings() { return uiSettings; }

    public final void setOnCameraMoveListener(OnCameraMoveListener listener) { cameraMoveListener = listener; }
}
