// Stand-in for the Google Maps Android API's GoogleMap. Not a renderer: it keeps its markers and its
// camera. Each marker shows as a clickable view in the map fragment's view; a tap calls the
// marker-click listener and, unless the listener returns true, centres the camera on the marker.
// Every camera move calls the camera-change and then the camera-idle listener on the main thread.
// Not the real library.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    private final ViewGroup markerViews;
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraChangeListener onCameraChangeListener;
    private OnCameraIdleListener onCameraIdleListener;

    GoogleMap(ViewGroup markerViews) {
        this.markerViews = markerViews;
    }

    public void clear() {
        markers.clear();
        markerViews.removeAllViews();
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options, new ImageView(markerViews.getContext()));
        marker.getView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onMarkerClickListener == null || !onMarkerClickListener.onMarkerClick(marker)) {
                    // Only the camera moves. The real map also opens the marker's info window by
                    // default.
                    animateCamera(new CameraUpdate(marker.getPosition(), cameraPosition.zoom));
                }
            }
        });
        markers.add(marker);
        markerViews.addView(marker.getView());
        return marker;
    }

    // No info windows are shown here, so the listener is never called.
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    // Kept only: there is no my-location dot to draw.
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    // The camera jumps: there is no animation to wait for.
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        // Any duration is accepted and unused, 0 included, and the zoom is kept as given. The real
        // map throws IllegalArgumentException for a duration that is not positive and clamps the
        // zoom to its range.
        cameraPosition = new CameraPosition(update.target, update.zoom);
        final CameraPosition position = cameraPosition;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onFinish();
                }
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(position);
                }
                if (onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();
    }
}
