// Stand-in for Google Play services' LocationSettingsStates (opaque to the app). Not the real
// library.
package com.google.android.gms.location;

public final class LocationSettingsStates {

    LocationSettingsStates() {
    }
}
