// Stand-in for the Google Maps Android API's SupportMapFragment. Not a map renderer: its view is a
// plain list of the map's markers, each a clickable view showing the marker's icon (see GoogleMap).
// Not the real library.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> callbacks = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout markerViews = new LinearLayout(inflater.getContext());
        markerViews.setOrientation(LinearLayout.VERTICAL);
        map = new GoogleMap(markerViews);
        giveMap();
        return markerViews;
    }

    // The map is given on the main thread once the fragment's view exists.
    public void getMapAsync(OnMapReadyCallback callback) {
        // There is no main-thread check, unlike the real fragment, which throws
        // IllegalStateException when called from another thread.
        callbacks.add(callback);
        if (map != null) {
            giveMap();
        }
    }

    private void giveMap() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                while (!callbacks.isEmpty()) {
                    callbacks.remove(0).onMapReady(map);
                }
            }
        });
    }
}
