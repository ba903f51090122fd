// Stand-in for the Google Maps SDK of Play services (only 17.x, built on AndroidX, is served):
// the gesture and control switches of a map.
package com.google.android.gms.maps;

/**
 * Every switch is ignored, unlike on the real map.
 */
public final class UiSettings {

    public void setScrollGesturesEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
