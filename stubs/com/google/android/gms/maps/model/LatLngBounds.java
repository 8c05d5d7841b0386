// Stand-in for the Google Maps Android API's LatLngBounds; the app only feeds its Builder.
// Not the real library.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class LatLngBounds {

    private LatLngBounds() {
    }

    public static final class Builder {

        private final List<LatLng> points = new ArrayList<>();

        public Builder include(LatLng point) {
            points.add(point);
            return this;
        }
    }
}
