/*
 * Runs the geofence check-in flow end to end. StandIn seeds a booking in a class that starts soon,
 * and after sign-in the app registers two geofences through PlayServices. Entering a fence runs
 * EngageGeoFenceService, which must set an alarm for the booked visit at least a minute before
 * class start, and leaving must leave no alarm scheduled. Firing the alarm posts a notification
 * that names the class and has a "Check in" action, and sending that action must mark the visit
 * signed in and clear the notification.
 */
package com.weldaza.fma.geofence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.weldaza.fma.PlayServices;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.model.Visit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.ZoneId;

import standin.Model;
import standin.State;

/**
 * Geofence check-in: the studio's locations registered after sign-in, the check-in
 * alarm set on entering and cancelled on leaving, its notification, and the quick check-in,
 * against the stand-in on a device with Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class GeofenceCheckInTest {

    /**
     * The Robolectric application serves both for system services and for reading the queue of
     * started services.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private StandIn.App app;

    @Test
    public void nearTheStudioBeforeAClassTheClientChecksInFromTheNotification() throws Exception {
        // Picks a class of site 1001 whose schedule has startsInMinutes set; if several match, the
        // last one wins.
        State state = StandIn.start().state();
        // The client's booking in the seed's class that starts in a few minutes.
        Model.ClassItem soon = null;
        for (Model.ClassItem c : state.classes) {
            if (c.siteId == 1001 && c.schedule.startsInMinutes != null) soon = c;
        }
        Model.Visit booked = state.book(state.client(1001, "100001"), soon);
        app = new StandIn.App(false);
        app.toMain("Northside Studio");
        app.signIn("alex.morgan@example.com", "Stand-in-2024");
        assertTrue(app.waitFor(() -> PlayServices.geofences.size() == 2, StandIn.WAIT));
        assertEquals("1-1001", PlayServices.geofences.get(0).getRequestId());

        cross(Geofence.GEOFENCE_TRANSITION_ENTER);
        ScheduledAlarm alarm = alarmOf(booked);
        long start = soon.start.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        // The trigger must fall no later than one minute before start and at most a minute in the
        // past. For example, with the class 3,600,000 ms away, the trigger must be at most
        // 3,540,000 ms away and not earlier than 60,000 ms ago.
        assertTrue(alarm.triggerAtTime <= start - 60000 && alarm.triggerAtTime > System.currentTimeMillis() - 60000);

        cross(Geofence.GEOFENCE_TRANSITION_EXIT);
        // Leaving must remove the alarm outright, not just leave it unfired.
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Re-entering sets a fresh alarm, and its PendingIntent is sent directly instead of
        // waiting for the trigger time.
        cross(Geofence.GEOFENCE_TRANSITION_ENTER);
        alarmOf(booked).operation.send();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(app.waitFor(() -> !shadowOf(notifications).getAllNotifications().isEmpty(), StandIn.WAIT));
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains(soon.description.name));
        assertEquals("Check in", notification.actions[0].title.toString());

        notification.actions[0].actionIntent.send();
        // signedIn on the seeded visit turns true once the check-in reaches StandIn, which shows
        // the action did a real check-in.
        assertTrue(app.waitFor(() -> booked.signedIn, StandIn.WAIT));
        // A successful check-in must also remove the notification.
        assertTrue(app.waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty(), StandIn.WAIT));
    }

    /** The device crosses the studio's geofences: location services start the app's service with the event. */
    private void cross(int transition) throws Exception {
        // After the crossing, a zero-length wait gives pending work a turn before the started
        // service is read.
        PlayServices.cross(context, transition);
        app.waitFor(() -> true, 0);
        Intent started = shadowOf(context).getNextStartedService();
        // Robolectric only records started services, so the test builds EngageGeoFenceService
        // itself with that intent and walks it through create, handleIntent and destroy.
        Robolectric.buildIntentService(EngageGeoFenceService.class, started).create().handleIntent().destroy();
        // Because the condition is never true, waitFor idles the full 1000 ms, giving time to any
        // work the service launched.
        app.waitFor(() -> false, 1000);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm set for the visit, waited for. */
    private ScheduledAlarm alarmOf(Model.Visit visit) {
        // A one-element array lets the lambda hand back its match, since a lambda can only capture
        // effectively final locals.
        ScheduledAlarm[] found = new ScheduledAlarm[1];
        assertTrue(app.waitFor(() -> {
            for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
                // Each alarm's saved intent carries a Visit under
                // "GeofenceAlarmReceiver.SAVED_ALARMS". Matching its id to the seeded visit picks
                // this booking's alarm.
                Visit alarmed = (Visit) shadowOf(alarm.operation).getSavedIntent().getSerializableExtra("GeofenceAlarmReceiver.SAVED_ALARMS");
                if (alarmed.getId() == visit.id) found[0] = alarm;
            }
            return found[0] != null;
        }, StandIn.WAIT));
        return found[0];
    }
}
