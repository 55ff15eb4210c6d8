// Stand-in for Play services' FusedLocationProviderApi: with Google Play services absent, fixes
// come from the device's LocationManager (GPS and network providers) on the main looper.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import java.util.IdentityHashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Registration> registrations = new IdentityHashMap<>();

    FusedLocationProviderApi() {}

    /** Replaces an earlier request of the listener. Needs a location permission (SecurityException otherwise). */
    public PendingResult<Status> requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        removeLocationUpdates(client, listener);
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        Registration r = new Registration(lm, listener, request.getNumUpdates());
        registrations.put(listener, r);
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (lm.getAllProviders().contains(p)) {
                // LocationManager gets only getFastestInterval() as its minimum time, with no
                // minimum distance, and the priority is not used; Play services' fused provider
                // picks its sources and pacing from the priority.
                lm.requestLocationUpdates(p, request.getFastestInterval(), 0, r, Looper.getMainLooper());
            }
        }
        // Success is reported even when neither provider exists on the device.
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public PendingResult<Status> removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Registration r = registrations.get(listener);
        if (r != null) r.run();
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    /** One listener's request, ended after its number of updates; run() removes it. */
    private final class Registration implements android.location.LocationListener, Runnable {
        private final LocationManager lm;
        private final LocationListener listener;
        private int remaining;

        Registration(LocationManager lm, LocationListener listener, int numUpdates) {
            this.lm = lm; this.listener = listener; remaining = numUpdates;
        }

        @Override public void onLocationChanged(Location location) {
            if (remaining <= 0) return;
            if (--remaining == 0) run();
            listener.onLocationChanged(location);
        }

        @Override public void run() {
            remaining = 0;
            lm.removeUpdates(this);
            if (registrations.get(listener) == this) registrations.remove(listener);
        }

    }
}
