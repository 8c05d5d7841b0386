// Stand-in for the Google Maps Android API's Marker: its position, its tag, and the view that shows
// its icon in the map fragment (see GoogleMap). Not the real library.
package com.google.android.gms.maps.model;

import android.widget.ImageView;

public final class Marker {

    private final LatLng position;
    private final ImageView view;
    private Object tag;

    public Marker(MarkerOptions options, ImageView view) {
        this.position = options.getPosition();
        this.view = view;
        setIcon(options.getIcon());
    }

    public LatLng getPosition() {
        return position;
    }

    public ImageView getView() {
        return view;
    }

    public void setIcon(BitmapDescriptor icon) {
        // A null icon leaves the view empty, while the real marker shows the default pin.
        view.setImageBitmap(icon == null ? null : icon.bitmap);
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
