/*
 * Handles geofence transition intents from Location Services on the IntentService worker thread.
 * On entry, and only for a non-anonymous user, it requests today's client schedule. The response
 * callback then sorts the visits by start time and registers a check-in alarm through
 * GeofenceAlarmReceiver for each non-appointment visit that starts within two hours and is not
 * signed in. On exit every saved alarm and check-in notification is cancelled. Errors are only
 * logged, and other transition types are ignored.
 */
package com.weldaza.fma.geofence;

import android.app.IntentService;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

public class EngageGeoFenceService extends IntentService {

    /**
     * 2 h = 7,200,000 ms, which fits in an int.
     */
    private static final int VISIT_MILLIS_BEFORE_STARTS = 1000 * 60 * 60 * 2; // 2 hours

    private AsyncGetClientScheduleRequest mGetClientScheduleRequest;

    public EngageGeoFenceService() {
        // IntentService uses this name for its worker thread.
        super(EngageGeoFenceService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        GeofencingEvent geoFenceEvent = GeofencingEvent.fromIntent(intent);

        // On an error no alarms are added or removed.
        if (geoFenceEvent.hasError()) {
            // Get the error code with a static method
            int errorCode = geoFenceEvent.getErrorCode();
            Timber.e("Location Services error: " + errorCode);
        }
        else {
            int transitionType = geoFenceEvent.getGeofenceTransition();
            // The triggering fences are only logged. Any fence entry triggers the same schedule
            // lookup.
            List<Geofence> triggeringGeofences = geoFenceEvent.getTriggeringGeofences();
            if (Geofence.GEOFENCE_TRANSITION_ENTER == transitionType){
                Timber.tag("GEOFENCE").d("Entering for geofences = " + triggeringGeofences );

                CredentialsManager credMgr = CredentialsManager.getInstance(this);
                // Anonymous users get no schedule request and therefore no alarms.
                if (!credMgr.isAnonymousUser()) {

                //get today's schedule and register alarms for the upcoming visits
                final Date today = Calendar.getInstance().getTime();
                // The listeners run when the asynchronous request completes, not within this call.
                mGetClientScheduleRequest = new AsyncGetClientScheduleRequest(
                        today,
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(final VolleyError ex) {
                                // A failed schedule request only logs, so no alarms are set for
                                // this entry.
                                Timber.d("GetClientSchedule failed: " + ex);
                            }
                        },
                        new Response.Listener<GetVisitsResponse>() {
                            @Override
                            public void onResponse(final GetVisitsResponse response) {
                                // successful response
                                if (response.isSuccess() && response.getVisits().size() > 0) {

                                    // Sort by start date so the soonest visits come first
                                    final ArrayList<Visit> visits = new ArrayList<>(response.getVisits());
                                    // Sorting a copy leaves the response's own list in its
                                    // original order.
                                    Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());

                                    // One "now" is used for every visit, so all differences share
                                    // the same reference time.
                                    final Date nowDateTime = Calendar.getInstance().getTime();

                                    for ( final Visit visit: visits) {
                                        // Appointments never get a check-in alarm.
                                        if ( !VisitsFilter.isAppointment(visit) ) {
                                            final Date visitDateTime = visit.getStartDateTime();

                                            // milliseconds until the visit starts, must be within the 2h window
                                            long geofenceBeforeVisitMilliDiff = visitDateTime.getTime() - nowDateTime.getTime();
                                            // With now at 14:00, a 15:30 visit gives 5,400,000 ms,
                                            // which is within the window, while a 16:30 visit
                                            // gives 9,000,000 ms and is skipped. A visit that
                                            // already started gives a negative difference and also
                                            // passes here, but registerAlarm then returns without
                                            // setting anything. A null signed-in flag counts as
                                            // not signed in.
                                            if ( geofenceBeforeVisitMilliDiff <= VISIT_MILLIS_BEFORE_STARTS && 
                                                    (null == visit.getSignedIn() || !visit.getSignedIn()) ) {
                                                // Each call adds its request code to the saved alarm
                                                // ids that exit later cancels.
                                                GeofenceAlarmReceiver.registerAlarm(EngageGeoFenceService.this, visit);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        );

                mGetClientScheduleRequest.execute();
                }
            } else if ( Geofence.GEOFENCE_TRANSITION_EXIT == transitionType ) {
                Timber.tag("GEOFENCE").d("Exit the area");
                // Cancels every saved alarm, clears the stored ids and removes the check-in
                // notifications.
                GeofenceAlarmReceiver.unregisterAlarms(this);
            }
        }// eo else - no errors
    }
}
