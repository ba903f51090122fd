// Stand-in for the Crashlytics SDK (not served): a Fabric kit that reports uncaught exceptions.
// Here a crash is written to the log (Timber) and then handed on to the previous handler.
package com.crashlytics.android;

import android.content.Context;

import io.fabric.sdk.android.Kit;
import timber.log.Timber;

public class Crashlytics extends Kit {

    @Override
    protected void onStart(Context context) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Only logged; unlike Crashlytics itself, nothing is stored or uploaded.
                Timber.e(throwable, "Crash in thread %s", thread.getName());
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
