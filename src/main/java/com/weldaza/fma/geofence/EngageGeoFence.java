package com.weldaza.fma.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Location;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 *  Creates and holds a single instance of a GoogleApiClient.
 *  The instance is retained for the life of the application.
 *
 *  When switching between accounts or logging into a different gym, the old
 *  geofences can be removed (waiting for a bounded time) before new ones are added,
 *  so that we don't have duplicate geofences as a result of conflicting API calls.
 */
public class EngageGeoFence implements GoogleApiClient.ConnectionCallbacks,
                                       GoogleApiClient.OnConnectionFailedListener,
                                       ResultCallback<Status>
{
    /**
     * Fallback radius used when the gym settings give no self check-in radius.
     */
    private static final float STUDIO_PROXIMITY_RADIUS_METERS = 50;
    /**
     * Must stay the same for add and remove so removeGeofences targets the fences that were added.
     */
    private static final int REQUEST_CODE_GEO_FENCE_SERVICE = 170; // request code of the geofence service PendingIntent

    private static EngageGeoFence instance;
    /**
     * Static and created once with the first context; later contexts only replace mContext, not
     * the client's.
     */
    private static GoogleApiClient mGoogleApiClient;
    private List<Geofence> mGeofenceList;
    private Context mContext;
    private PendingIntent pendingIntent;

    private EngageGeoFence(Context context)
    {
        mContext = context;

        // GeoFence
        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApiIfAvailable(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
    }

    public static EngageGeoFence getInstance(Context context)
    {
        // Not synchronized, so first calls from several threads could create more than one
        // instance.
        if (instance == null)
            instance = new EngageGeoFence(context);

        //update the context
        instance.mContext = context;

        return instance;
    }

    public void subscribeLocations(List<com.weldaza.fma.model.Location> locations)
    {
        // Without Play services nothing is set up and no previous list is touched.
        if (isGooglePlayServicesAvailable()){
        mGeofenceList = new ArrayList<>();
        setupGeoFences(locations);

        // Fences are added in onConnected, so connecting only when there is something to add; an
        // already connected client does not add the new list.
        if (!mGeofenceList.isEmpty() && !mGoogleApiClient.isConnected())
            mGoogleApiClient.connect();
        }
    }

    private void setupGeoFences(List<com.weldaza.fma.model.Location> studios)
    {
        for (com.weldaza.fma.model.Location s : studios) {
            // Locations without both coordinates are skipped, since the circular region needs
            // them.
            if (s.getLatitude() != null && s.getLongitude() != null) {
                mGeofenceList.add(getGeofenceFromLocation(s));
            }
        }
    }


    /**
     * Helper method to create a circular geofence for a location, using the gym's
     * self check-in radius when set.
     */
    public Geofence getGeofenceFromLocation(com.weldaza.fma.model.Location location)
    {
        CredentialsManager credMgr = CredentialsManager.getInstance( mContext );
        float geofenceRadius = STUDIO_PROXIMITY_RADIUS_METERS;
        if ( credMgr.getGymInfo() != null && credMgr.getGymInfo().getSettings() != null ){
            // The gym setting replaces the 50 m default, e.g. a radius of 100 gives a 100 m fence.
            Integer radius = credMgr.getGymInfo().getSettings().getSelfCheckinRadius();
            if(radius != null)
                geofenceRadius = credMgr.getGymInfo().getSettings().getSelfCheckinRadius();
        }

        return new Geofence.Builder()
                .setRequestId(getLocationIdentifier(location))
                                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
                                Geofence.GEOFENCE_TRANSITION_EXIT )
                .setCircularRegion(// if missing coordinates field, app crash
                    location.getLatitude(),
                    location.getLongitude(),
                    geofenceRadius)
                .setExpirationDuration(Geofence.NEVER_EXPIRE)
                .build();
    }

    /**
     * To identify uniquely the location (gym and studio)
     */
    public String getLocationIdentifier(com.weldaza.fma.model.Location location) {
        Integer locationID = location.getId();
        Integer siteID =location.getSiteId();

        // Id is "locationId-siteId", e.g. location 12 at site 345 gives "12-345"; null ids format
        // as "null".
        return String.format("%1$d-%2$d", locationID, siteID);
    }


    /**
     * Call the API to remove the geofences and disconnect the client.
     * The removal result is reported to onResult(). */
    public void removeGeofence() {
        // Nothing is removed while disconnected, so fences added in a previous session stay until
        // the next connection.
        if (mGoogleApiClient.isConnected()) {
            // Disconnecting right after the call ends the session; a later connect re-adds the
            // current list.
            LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, getGeofencePendingIntent()).setResultCallback(this);
            //Call GoogleApiClient.connect() to restart the geofence.
            mGoogleApiClient.disconnect();

        }
    }

    /**
     *  Requests removal of the old geofences and then blocks for up to 5 seconds,
     *  so that the old geofence calls can finish before new ones are made.
     */
    public void removeGeofenceAndWait() {
        // Nothing here calls notify on the client, so the wait normally runs the full 5 seconds
        // unless interrupted; it blocks the caller's thread.
        synchronized (mGoogleApiClient){
            try {
                removeGeofence();
                mGoogleApiClient.wait(5000); // Time in millisecond
            } catch (InterruptedException e){
                Timber.e(e, "Error waiting for thread");
            }
        }
    }


    /**
     * Gets a PendingIntent to send with the request to add or remove Geofences.
     * Location Services issues the Intent inside this PendingIntent whenever a geofence
     * transition occurs for the current list of geofences.
     *
     * @return A PendingIntent for the IntentService that handles geofence transitions.
     */
    private PendingIntent getGeofencePendingIntent() {
        // Cached so add and remove use the same intent; it keeps the context it was first created
        // with.
        if (pendingIntent != null) {
            return pendingIntent;
        }
        Intent intent = new Intent(mContext, EngageGeoFenceService.class);

        // We use FLAG_UPDATE_CURRENT so that we get the same pending intent back when
        // calling addGeofences() and removeGeofences().
        pendingIntent = PendingIntent.getService(mContext, REQUEST_CODE_GEO_FENCE_SERVICE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    /*
    Handles GoogleApiClient events
     */
    @Override
    public void onConnected(Bundle bundle) {
        // Adds the list built by the last subscribeLocations call; the result is only logged.
        PendingResult<Status> res = LocationServices.GeofencingApi.addGeofences(mGoogleApiClient, mGeofenceList, getGeofencePendingIntent());
        Timber.tag("GEOFENCE").d("onConnected " + res);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Timber.tag("GEOFENCE").d("onConnectionSuspended " + cause);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Timber.tag("GEOFENCE").d("onConnectionFailed " + result);
    }

    @Override
    public void onResult(Status status) {
        Timber.tag("GEOFENCE").d("onResult " + status);
    }

    /**
     * Determines whether the Google Play services APK is installed and up to date.
     * 
     * @return true if Google Play services is available
     */
    private boolean isGooglePlayServicesAvailable() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);

        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        }

        return false;
    }
}
