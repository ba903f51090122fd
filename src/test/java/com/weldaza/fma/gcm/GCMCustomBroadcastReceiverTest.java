/*
 * Drives the app through StandIn to its main screen, waits for a push registration id, then
 * delivers a C2DM RECEIVE broadcast carrying a "message" extra. It expects a notification with
 * that text. Sending the notification's content intent must then open a new MainNavigationActivity
 * that shows the message in a NotificationFragment.
 */
package com.weldaza.fma.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.weldaza.fma.StandIn;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.NotificationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A push message of the studio, as Play services delivers it to the app. */
@RunWith(RobolectricTestRunner.class)
public class GCMCustomBroadcastReceiverTest {

    @Test
    public void pushMessageShowsANotificationThatOpensTheAppOnIt() throws Exception {
        StandIn.start();
        StandIn.App app = new StandIn.App(false);
        MainNavigationActivity main = app.toMain("Northside Studio");
        // Registration finishes asynchronously, so the test polls until the id is non-empty, for
        // up to StandIn.WAIT, before sending the broadcast.
        assertTrue(app.waitFor(() -> !GCMHelper.getRegistrationId(main).isEmpty(), StandIn.WAIT));

        Context context = RuntimeEnvironment.getApplication();
        String message = "Morning Flow moves to Studio B next Monday.";
        // A RECEIVE intent is addressed to one app by using its package name as the category.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory(context.getPackageName()).putExtra("message", message));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The wait covers work that may still be running after sendBroadcast returns; the
        // Robolectric shadow records each posted notification.
        assertTrue(app.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), StandIn.WAIT));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(message, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        notification.contentIntent.send();
        // The activity must differ from the one opened earlier, which proves the content intent
        // started a new one and that the old screen is not being checked.
        assertTrue(app.waitFor(() -> app.current() instanceof MainNavigationActivity && app.current() != main
                && app.screen().contains(message), StandIn.WAIT));
        // The fragment in R.id.fragment_content must be the notification screen, not just any
        // screen that happens to contain the text.
        assertTrue(((MainNavigationActivity) app.current()).getSupportFragmentManager()
                .findFragmentById(com.weldaza.fma.R.id.fragment_content) instanceof NotificationFragment);
    }
}
