// Stand-in for Google Analytics of Play services (the served 8.4.0 needs a Play services basement
// that clashes with the one the other Play services parts bring): hands out trackers that write
// their hits to the log instead of sending them.
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * Ignores configResId, which the real call reads tracker settings from.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
