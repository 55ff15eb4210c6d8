// Stand-in for Play services' LocationSettingsStatusCodes (RESOLUTION_REQUIRED and the other
// common codes, inherited).
package com.google.android.gms.location;

import com.google.android.gms.common.api.CommonStatusCodes;

public final class LocationSettingsStatusCodes extends CommonStatusCodes {
    private LocationSettingsStatusCodes() {}
}
