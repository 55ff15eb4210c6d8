// Stand-in for Play services' SettingsApi: checks the device's location providers against the
// requests. A high-accuracy request needs GPS on, others GPS or network; otherwise the status is
// RESOLUTION_REQUIRED and its resolution opens the system location settings.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    SettingsApi() {}

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        Context ctx = client.getContext();
        LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        boolean gps = enabled(lm, LocationManager.GPS_PROVIDER), net = enabled(lm, LocationManager.NETWORK_PROVIDER);
        boolean ok = true;
        for (LocationRequest r : request.getRequests()) {
            ok &= r.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : gps || net;
        }
        Status status = new Status(CommonStatusCodes.SUCCESS);
        if (!ok) {
            PendingIntent settings = PendingIntent.getActivity(ctx, 0, new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS),
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            // The resolution opens the system location settings screen, not the in-app dialog that
            // Play services shows.
            status = new Status(CommonStatusCodes.RESOLUTION_REQUIRED, "location settings off", settings);
        }
        return new PendingResult<>(new LocationSettingsResult(status));
    }

    private static boolean enabled(LocationManager lm, String provider) {
        return lm.getAllProviders().contains(provider) && lm.isProviderEnabled(provider);
    }
}
