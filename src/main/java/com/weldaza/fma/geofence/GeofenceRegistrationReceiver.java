/*
 * Makes sure geofences exist for the signed-in user's locations whenever the registration
 * broadcast arrives. onReceive does nothing for anonymous users or users without gym credentials.
 * Otherwise it uses the locations cached in CredentialsManager, or, if none are cached, fetches
 * them from the server, caches them and then registers them. registerGeofence works on a new
 * thread: it clears the current geofences and waits, then subscribes the given locations, and only
 * when geofencing is enabled. The pending server request is kept in a field so that a new fetch
 * cancels the one before it.
 */
package com.weldaza.fma.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class GeofenceRegistrationReceiver extends BroadcastReceiver {
    /**
     * Action name for the registration broadcast, prefixed with the app's package name.
     */
    public static final String ACTION_GEOFENCE_REGISTER = Application.PACKAGE_NAME + ".GEOFENCE_REGISTER";

    /**
     * The locations request in flight, or null when none is pending; both callbacks reset it to
     * null.
     */
    private AsyncGetLocationsRequest mAsyncGetLocationsRequest;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Timber.tag("GEOFENCE").d("Received Registration intent! " + intent);
        CredentialsManager credentialsManager = CredentialsManager.getInstance(context.getApplicationContext());

        if (!credentialsManager.isAnonymousUser() && credentialsManager.getGymCredentials() != null) {
            List<Location> locations = credentialsManager.getLocations();
            // A null or empty cached list leads to a server fetch rather than registering nothing.
            if (locations == null || locations.size() == 0) {
                getLocationsFromServer(context, credentialsManager);
            } else {
                registerGeofence(context, locations);
            }
        }
    }

    /**
     * Nothing happens when geofencing is disabled, so existing geofences stay as they are; the
     * work runs on its own thread so the caller, including onReceive, returns without waiting for
     * it.
     */
    public void registerGeofence(final Context context, final List<Location> locations) {
        CredentialsManager credMgr = CredentialsManager.getInstance(context);
        if (credMgr.isGeofenceEnabled()) {
            new Thread(new Runnable() {

                @Override
                public void run() {
                    EngageGeoFence geoFence = EngageGeoFence.getInstance(context);
                    // Removal completes before subscribing, and both calls go through the same
                    // EngageGeoFence instance.
                    geoFence.removeGeofenceAndWait();
                    geoFence.subscribeLocations(locations);
                }
            }).start();
        }
    }

    public void getLocationsFromServer(final Context context, final CredentialsManager credentialsManager) {
        // Only the newest request is kept; any earlier one is cancelled before it is replaced.
        if (mAsyncGetLocationsRequest != null) {
            mAsyncGetLocationsRequest.cancel();
        }

        mAsyncGetLocationsRequest = new AsyncGetLocationsRequest(
                new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        mAsyncGetLocationsRequest = null;
                    }
                },
                new Response.Listener<GetLocationsResponse>() {
                    public void onResponse(GetLocationsResponse getLocationsResponse) {
                        mAsyncGetLocationsRequest = null;

                        ArrayList<Location> locations = new ArrayList<Location>();

                        // A missing location list in the response becomes an empty list, which is
                        // cached and still passed to registerGeofence, so existing geofences are
                        // removed and an empty list is subscribed.
                        if (getLocationsResponse.getLocations() != null) {
                            locations.addAll(getLocationsResponse.getLocations());
                        }

                        credentialsManager.setLocations(locations);
                        registerGeofence(context, locations);
                    }
                });

        mAsyncGetLocationsRequest.execute();
    }

}
