// Stand-in for the Google Maps SDK of Play services (only 17.x, built on AndroidX, is served):
// the position, title and icon of a marker, set by chained calls.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    /**
     * Setters drop their arguments, unlike the real options.
     */
    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
