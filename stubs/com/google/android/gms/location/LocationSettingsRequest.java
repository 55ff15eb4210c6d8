// Stand-in for Play services' LocationSettingsRequest and its Builder: the requests whose
// settings are to be checked.
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class LocationSettingsRequest {
    private final List<LocationRequest> requests;

    private LocationSettingsRequest(List<LocationRequest> requests) { this.requests = requests; }

    List<LocationRequest> getRequests() { return requests; }

    public static final class Builder {
        private final List<LocationRequest> requests = new ArrayList<>();

        public Builder addLocationRequest(LocationRequest request) {
            if (request == null) throw new IllegalArgumentException("LocationRequest cannot be null.");
            requests.add(request);
            return this;
        }

        /** Whether the settings dialog may offer "never": the stand-in's resolution has no dialog. */
        public Builder setAlwaysShow(boolean show) { return this; }

        public LocationSettingsRequest build() { return new LocationSettingsRequest(new ArrayList<>(requests)); }
    }
}
