// Stand-in for Play services' LocationRequest: priority, intervals and number of
// updates of a fused-location request (the stand-in asks android.location.LocationManager).
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L, fastestInterval = -1;
    private int numUpdates = Integer.MAX_VALUE;

    /** @deprecated as in Play services; use {@link #create()}. */
    @Deprecated
    public LocationRequest() {}

    public static LocationRequest create() { return new LocationRequest(); }

    public LocationRequest setPriority(int priority) { this.priority = priority; return this; }

    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    public LocationRequest setFastestInterval(long millis) { fastestInterval = millis; return this; }

    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        this.numUpdates = numUpdates;
        return this;
    }

    int getPriority() { return priority; }

    /** Unless set, a sixth of the interval, as with Play services. */
    long getFastestInterval() { return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval / 6; }

    int getNumUpdates() { return numUpdates; }
}
