// Stand-in for Google Play services' LocationSettingsResult. Not the real library.
package com.google.android.gms.location;

import com.google.android.gms.common.api.Status;

public final class LocationSettingsResult {

    private final Status status;
    /**
     * This object holds no values, unlike the real one, which reports the sources that are usable.
     */
    private final LocationSettingsStates locationSettingsStates = new LocationSettingsStates();

    LocationSettingsResult(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return locationSettingsStates;
    }
}
