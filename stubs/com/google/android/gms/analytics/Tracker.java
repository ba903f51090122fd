// Stand-in for the Google Analytics tracker (see GoogleAnalytics): logs each hit it is given.
package com.google.android.gms.analytics;

import java.util.Map;

import timber.log.Timber;

public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> hit) {
        Timber.d("Analytics hit %s", hit);
    }
}
