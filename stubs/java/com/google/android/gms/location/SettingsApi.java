// Stand-in for com.google.android.gms.location.SettingsApi (Google Play services location). Whether the
// device's location settings satisfy a request is left to the platform here, so the check answers success
// (status 0).
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class SettingsApi {

    public PendingResult<LocationSettingsResult> checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        return new PendingResult<>(new LocationSettingsResult(new Status(0)));
    }
}
