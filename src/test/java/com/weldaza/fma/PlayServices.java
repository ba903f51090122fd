package com.weldaza.fma;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Test support: Play services as a device with them installed serves them to the app, for
 * Robolectric, which serves none of them: the services are available, a GoogleApiClient connects
 * at once, and the geofencing API keeps the geofences added with the PendingIntent that a
 * transition fires. robolectric.properties gives them to every test; StandIn.start() calls reset().
 */
public final class PlayServices {

    /** The geofences added and not removed. */
    public static final List<Geofence> geofences = new CopyOnWriteArrayList<>();
    /** The PendingIntent the added geofences fire on a transition. */
    private static volatile PendingIntent transitions;
    /**
     * Counts the tests, each a device of its own: the client of an earlier test's app (a thread of
     * it may still run) reaches nothing.
     */
    private static volatile int device;

    private PlayServices() {
    }

    /** A new device for the test: no geofences, and the clients of earlier tests reach nothing. */
    public static void reset() {
        // Earlier geofences, their PendingIntent and the clients of earlier tests all go. Clients
        // compare their device number with the incremented one.
        geofences.clear();
        transitions = null;
        device++;
    }

    /**
     * Crossing into (Geofence.GEOFENCE_TRANSITION_ENTER) or out of the added geofences, as the
     * device's location services report it: fires their PendingIntent with the event.
     */
    public static void cross(Context context, int transition) throws PendingIntent.CanceledException {
        // Needs geofences added since the last reset(), because transitions is null until then.
        // Each geofence is written to a Parcel and marshalled to the bytes the event's list
        // carries.
        ArrayList<byte[]> triggering = new ArrayList<>();
        for (Geofence geofence : geofences) {
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            triggering.add(parcel.marshall());
            parcel.recycle();
        }
        // The transition and the marshalled geofences go in the extras under the keys the location
        // library reads an event from.
        Intent event = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", triggering);
        transitions.send(context, 0, event);
    }

    /**
     * Reports Play services as installed and current, whatever minimum version is asked for.
     */
    @Implements(className = "com.google.android.gms.common.GooglePlayServicesUtilLight")
    public static class Available {
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
            return ConnectionResult.SUCCESS;
        }
    }

    /** Builds a client that connects at once, telling its callbacks on the main thread. */
    @Implements(GoogleApiClient.Builder.class)
    public static class ClientBuilder {
        /**
         * Returning the real builder lets the app's chained builder calls go on. Builder methods
         * that are not shadowed run as they are.
         */
        @RealObject
        private GoogleApiClient.Builder builder;
        private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

        @Implementation
        protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks listener) {
            callbacks.add(listener);
            return builder;
        }

        @Implementation
        protected GoogleApiClient build() {
            // Only the connection callbacks carry over into the client. No other builder setting
            // reaches it.
            return new Client(callbacks);
        }
    }

    /** The geofencing API: adds and removes the geofences of a connected client. */
    @Implements(className = "com.google.android.gms.internal.location.zzaf")
    public static class Geofencing {
        /**
         * Like the real API, this throws when the client is not connected. A client of an earlier
         * test gets success and changes nothing.
         */
        @Implementation
        protected PendingResult<Status> addGeofences(GoogleApiClient client, List<Geofence> list, PendingIntent intent) {
            connected(client);
            if (((Client) client).device == device) {
                geofences.addAll(list);
                transitions = intent;
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Implementation
        protected PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent intent) {
            connected(client);
            // Only the PendingIntent that added the geofences removes them, and then it removes
            // all of them.
            if (((Client) client).device == device && intent.equals(transitions)) {
                geofences.clear();
                transitions = null;
            }
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        private static void connected(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
        }
    }

    private static class Client extends GoogleApiClient {
        /**
         * Fixed when the client is built, so a later reset() makes this client unable to reach the
         * geofences.
         */
        private final int device = PlayServices.device;
        private final List<ConnectionCallbacks> callbacks;
        private volatile boolean connected;
        /** Counts the connects: a disconnect before the callbacks run drops them, as on a device. */
        private volatile int connection;

        Client(List<ConnectionCallbacks> callbacks) {
            // Registration and removal may happen while the posted task goes through the list, and
            // the copy-on-write list allows that.
            this.callbacks = new CopyOnWriteArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // A second connect while connected does nothing, so the callbacks run once per
            // connection.
            if (connected) return;
            connected = true;
            // The callbacks run on a later pass of the main looper, as on a device. A disconnect,
            // or a reconnect that raises connection, drops this run. Only the latest connect
            // reports.
            int current = ++connection;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (!connected || connection != current) return;
                for (ConnectionCallbacks callback : callbacks) {
                    callback.onConnected(null);
                }
            });
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // connect() connects at once, so there is never a state in between.
            return false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public ConnectionResult blockingConnect() {
            // Connected on return, but the callbacks still wait for the main looper.
            connect();
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            return connected;
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            return new ConnectionResult(connected ? ConnectionResult.SUCCESS : ConnectionResult.API_UNAVAILABLE);
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.add(listener);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks listener) {
            return callbacks.contains(listener);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks listener) {
            callbacks.remove(listener);
        }

        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
