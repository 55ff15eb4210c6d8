// Stand-in for Google Maps' CameraUpdateFactory: the camera moves the app asks for.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate() {
            @Override CameraPosition apply(CameraPosition c, int w, int h, float d) { return position; }
        };
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate() {
            @Override CameraPosition apply(CameraPosition c, int w, int h, float d) {
                return new CameraPosition(latLng, zoom, c.tilt, c.bearing);
            }
        };
    }

    /**
     * Centres the bounds and takes the largest Web Mercator zoom (256 dp tiles) that fits them in
     * the map view less padding pixels per side; like the real map, needs a laid-out map view.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate() {
            @Override CameraPosition apply(CameraPosition c, int w, int h, float d) {
                if (w <= 0 || h <= 0) throw new IllegalStateException(
                        "Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. Most likely, layout has not yet occured for the map view.");
                double fx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
                double y0 = mercY(bounds.northeast.latitude), y1 = mercY(bounds.southwest.latitude);
                double zoom = Math.min(21, Math.min(log2(Math.max(1, w - 2 * padding) / (fx * 256 * d)),
                        log2(Math.max(1, h - 2 * padding) / ((y1 - y0) * 256 * d))));
                double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - (y0 + y1)))));
                return new CameraPosition(new LatLng(lat, (bounds.southwest.longitude + bounds.northeast.longitude) / 2),
                        (float) zoom, c.tilt, c.bearing);
            }
        };
    }

    /** Latitude as a fraction of the Mercator world's height, 0 at the top. */
    private static double mercY(double lat) {
        double s = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(lat))));
        return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
    }

    private static double log2(double v) { return Math.log(v) / Math.log(2); }
}
