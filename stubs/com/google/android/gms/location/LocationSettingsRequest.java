// Stand-in for Google Play services' LocationSettingsRequest. The settings check only asks whether
// the device can give fixes, whatever the requests. Not the real library.
package com.google.android.gms.location;

public final class LocationSettingsRequest {

    private LocationSettingsRequest() {
    }

    public static final class Builder {

        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
