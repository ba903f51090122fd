// Stand-in for the Google Maps SDK of Play services (only 17.x, built on AndroidX, is served):
// a camera move to a target and zoom level.
package com.google.android.gms.maps;

public final class CameraUpdate {

    CameraUpdate() {
    }
}
