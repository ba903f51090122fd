/*
 * Handles the quick check-in button on geofence notifications. It reads the Visit from the
 * broadcast, logs a Flurry event and sends a check-in request for that visit's ID. The result goes
 * to NotificationFactory: a confirmed sign-in cancels the notification, and any failure shows it
 * again with the retry action. The request in flight is kept in a field and is cancelled when a
 * newer one starts.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncUpdateClientVisitsRequest;
import com.flurry.android.FlurryAgent;

public class QuickCheckinReceiver extends BroadcastReceiver {
    /**
     * Action and extra keys; NotificationFactory uses them to build the button's broadcast intent.
     */
    public static final String ACTION_QUICK_CHECKIN = Application.PACKAGE_NAME + ".ACTION_QUICK_CHECKIN";
    public static final String EXTRA_VISIT = Application.PACKAGE_NAME + ".EXTRA_VISIT";

    /**
     * Pending check-in request, or null once either callback has run.
     */
    private AsyncUpdateClientVisitsRequest mAsyncUpdateClientVisitsRequest;

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Do check in
        if (intent.getExtras() != null && intent.getExtras().containsKey(EXTRA_VISIT)) {
            FlurryAgent.logEvent("QuickCheckinPressed", ((Application) context.getApplicationContext()).getFlurryParameters());

            Visit visit = (Visit) intent.getExtras().getSerializable(EXTRA_VISIT);

            onCheckMeInButtonClick(context, visit);
        }
    }

    /**
     * Do check in for the given visit.
     *
     * @param visit Visit
     */
    private void onCheckMeInButtonClick(final Context context, final Visit visit) {
        // Only the latest check-in request is kept; an earlier one still pending is cancelled.
        if (mAsyncUpdateClientVisitsRequest != null) {
            mAsyncUpdateClientVisitsRequest.cancel();
        }

        long visitId = visit.getId();

        mAsyncUpdateClientVisitsRequest = new AsyncUpdateClientVisitsRequest(
                visitId,
                new Response.ErrorListener() {
                    // A network or server error re-shows the notification with the retry action,
                    // using the visit from the broadcast.
                    public void onErrorResponse(VolleyError error) {
                        notifyCheckinFailed(context, visit);
                        mAsyncUpdateClientVisitsRequest = null;
                    }
                },
                new Response.Listener<UpdateClientVisitsResponse>() {
                    public void onResponse(UpdateClientVisitsResponse updateClientVisitsResponse) {
                        // Reads the first visit the server returns; it counts as checked in only
                        // when its signed-in flag is exactly TRUE, so a null or false flag is
                        // reported as a failure.
                        if (updateClientVisitsResponse.isSuccess()) {
                            Visit updatedVisit = updateClientVisitsResponse.getVisits().get(0);
                            if (Boolean.TRUE.equals(updatedVisit.getSignedIn())) {
                                // notify users
                                notifyCheckinSucceed(context, updatedVisit);
                            } else {
                                // Check-in failed
                                notifyCheckinFailed(context, updatedVisit);
                            }
                        } else {
                            // Check-in failed
                            notifyCheckinFailed(context, visit);
                        }
                        mAsyncUpdateClientVisitsRequest = null;
                    }
                });

        mAsyncUpdateClientVisitsRequest.execute();
    }

    private void notifyCheckinFailed(Context context, Visit updatedVisit) {
        NotificationFactory.updateNotification(context, updatedVisit, NotificationFactory.NotificationType.CHECKIN_FAILED);
    }

    private void notifyCheckinSucceed(Context context, Visit updatedVisit) {
        NotificationFactory.updateNotification(context, updatedVisit, NotificationFactory.NotificationType.CHECKIN_SUCCEED);
    }
}
