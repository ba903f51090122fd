// Stand-in for the Google Maps SDK of Play services (only 17.x, built on AndroidX, is served):
// told when the map of a map fragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap map);
}
