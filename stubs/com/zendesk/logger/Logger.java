// Stand-in for the Zendesk SDK (only its storage and BaseProvider files are in the tree): the
// SDK's logger. Messages go to Timber under the given tag, and only while logging is enabled.
package com.zendesk.logger;

import timber.log.Timber;

public final class Logger {

    private static boolean loggable;

    private Logger() {
    }

    public static void setLoggable(boolean enabled) {
        loggable = enabled;
    }

    public static void d(String tag, String message, Object... args) {
        if (loggable) {
            Timber.tag(tag).d(message, args);
        }
    }

    public static void w(String tag, String message, Object... args) {
        if (loggable) {
            Timber.tag(tag).w(message, args);
        }
    }

    public static void e(String tag, String message, Object... args) {
        if (loggable) {
            Timber.tag(tag).e(message, args);
        }
    }
}
