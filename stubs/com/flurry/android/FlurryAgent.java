// Stand-in for the Flurry analytics SDK (not served in a version with init(Context, String) and
// setCaptureUncaughtExceptions): keeps the API key and the open sessions, and writes the logged
// events to the log (Timber) instead of sending them.
package com.flurry.android;

import android.content.Context;

import java.util.Map;

import timber.log.Timber;

public final class FlurryAgent {

    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static synchronized void init(Context context, String key) {
        apiKey = key;
    }

    /**
     * Ignored in this stub; Flurry itself turns crash capture on or off here.
     */
    public static synchronized void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static synchronized void onStartSession(Context context) {
        openSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }

    public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
        if (apiKey == null) {
            Timber.w("Flurry event %s logged before init", eventId);
            return;
        }
        Timber.d("Flurry event %s %s (sessions open: %d)", eventId, parameters, openSessions);
    }
}
