package com.galrelor.data.services;

import com.weldaza.fma.Application;

import java.lang.reflect.Field;

/**
 * The app's Application without its trackers and SDK start-up: it only registers itself as the
 * instance, sets the package name and restores the session, as Application.onCreate does first.
 */
public class SessionTestApplication extends Application {

    @Override
    public void onCreate() {
        try {
            Field instance = Application.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, this);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        PACKAGE_NAME = getPackageName();
        MBAuth.init(this);
    }

    @Override
    public synchronized void sendGAEvent(String category, String action) {
    }
}
