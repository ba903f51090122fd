/*
 * Manages the device's GCM push registration and mirrors it to the app server. Registration runs
 * on an AsyncTask that gets an ID from Google Cloud Messaging and sends it to the server with the
 * gym and client IDs. Only after the server confirms does it store the ID, the app version code
 * and a seven-day expiry in the private "FMAPref" preferences. getRegistrationId reads that state
 * back and treats a missing, version-mismatched or expired entry as empty. Unregistration sends
 * the stored ID and clears it on success. Both paths are skipped when the notification setting is
 * off, unless registration is forced.
 */
package com.weldaza.fma.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.server.api.json.GcmRegisterDeviceRequest;
import com.weldaza.fma.server.api.json.GcmUnRegisterDeviceRequest;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Map;

import timber.log.Timber;

public class GCMHelper {
    /**
     * 1000 × 3600 × 24 × 7 = 604,800,000 ms, seven days counted from the moment an ID is stored.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000L * 3600L * 24L * 7L;
    public static final String PROPERTY_REG_ID = "registration_id";
    public static final String EXTRA_MESSAGE = "com.weldaza.fma.GCM.EXTRA_MESSAGE";

    /**
     * Keys in "FMAPref" written together with PROPERTY_REG_ID by setRegistrationId and checked by
     * getRegistrationId.
     */
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_ON_SERVER_EXPIRATION_TIME = "onServerExpirationTimeMs";

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    public static void registerDevice(final Activity context, final String clientID, boolean forced) {
        // setDefaultValues returns immediately, if preferences already initialized
        PreferenceManager.setDefaultValues(context, R.xml.activity_settings, false);
        final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The notification setting defaults to true when absent, so a fresh install registers.
        final boolean isNotificationEnabled = appPreferences.getBoolean(context.getString(R.string.preference_key_notification), true);

        Timber.d("RegisterDevice: [ " + context.getClass().getSimpleName() + ": " + clientID + ", " + String.valueOf(forced) + " ], [ notificationEnabled=" + String.valueOf(isNotificationEnabled) + "]");
        // forced overrides a disabled setting. getRegistrationId is not consulted here, so each
        // call starts a new background registration.
        if (isNotificationEnabled || forced) {
            registerBackground(context, clientID);
        }
    }

    public static void unregisterDevice(final Context context) {
        // setDefaultValues returns immediately, if preferences already initialized
        PreferenceManager.setDefaultValues(context, R.xml.activity_settings, false);
        SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final boolean isNotificationEnabled = appPreferences.getBoolean(context.getString(R.string.preference_key_notification), true);

        // With notifications off, nothing is sent and the stored ID stays in place.
        if (isNotificationEnabled) {
            // The gym ID comes from the separate "FitnessPref" file and the registration ID from
            // "FMAPref". Either is sent as an empty string when absent.
            String gymId = context.getSharedPreferences("FitnessPref", Context.MODE_PRIVATE).getString("gymId", "");
            // Tell the server to remove the device from GCM (async)
            GcmUnRegisterDeviceRequest req = new GcmUnRegisterDeviceRequest(gymId, getGCMPreferences(context).getString(PROPERTY_REG_ID, ""), new Response.Listener<Boolean>() {
                @Override
                public void onResponse(Boolean response) {
                    Map<String, String> parameters = Application.getFlurryParameters(context, null, CredentialsManager.getInstance(context));
                    FlurryAgent.logEvent("UserUnRegisteredOnGCM", parameters);
                    Timber.d("Server unregistration complete:  " + response);
                    // Clearing goes through setRegistrationId, which also rewrites the version and
                    // a fresh expiry. getRegistrationId still returns empty because the stored ID
                    // itself is empty.
                    setRegistrationId(context, "");
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("Server unregistration fail:  " + error.getMessage());
                }
            });
            req.execute();
        }
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // getRegistrationId compares this version code so that an app update invalidates a stored
        // ID. The app looks up its own package, and a failure is rethrown unchecked.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private static boolean isRegistrationExpired(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // checks if the information is not stale
        long expirationTime =
                prefs.getLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, -1);
        // A missing expiry reads as -1, which any current time exceeds, so absent data counts as
        // expired.
        return System.currentTimeMillis() > expirationTime;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("FMAPref",
                Context.MODE_PRIVATE);
    }

    private static void registerBackground(final Context context, final String clientID) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
                    if (gcm == null) {
                        return "";
                    }
                    // gcm.register does network I/O, which is why this runs in doInBackground. An
                    // IOException here skips the server call and leaves stored state unchanged.
                    final String regid = gcm.register(ApplicationConstants.GCM_PROJECT_ID);
                    msg = "Device registered, registration id=" + regid;

                    String gymId = context.getSharedPreferences("FitnessPref", Context.MODE_PRIVATE).getString("gymId", "");
                    // Without a gym ID the server is never told and nothing is stored, so a later
                    // registration attempt is needed once a gym ID has been saved.
                    if (gymId != null && !("".equals(gymId))) {

                        GcmRegisterDeviceRequest req = new GcmRegisterDeviceRequest(gymId, clientID, regid, new Response.Listener<Boolean>() {
                            @Override
                            public void onResponse(Boolean response) {

                                Timber.d("Server registration complete:  " + response);
                                Map<String, String> parameters = Application.getFlurryParameters(context, null, CredentialsManager.getInstance(context));
                                FlurryAgent.logEvent("UserRegisteredOnGCM", parameters);
                                // The ID is persisted only on server success. On a server error it
                                // is dropped and getRegistrationId keeps answering from whatever
                                // was stored before.
                                setRegistrationId(context, regid);

                            }

                        },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Timber.d("Server registration fail:  " + error.getMessage());
                                    }
                                }
                        );
                        req.execute();
                    } else {
                        Timber.d("Registration incomplete: Missing GymID");
                    }
                } catch (IOException ex) {
                    Timber.e(ex, "server registration fail:  " + ex.getMessage());
                }
                return msg;
            }

            @Override
            protected void onPostExecute(String msg) {

            }
        }.execute(null, null, null);
    }

    /**
     * Gets the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration ID is missing, expired or belongs
     * to another app version.
     */
    public static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.length() == 0) {
            Timber.d("Registration not found.");
            return "";
        }
        // check if app was updated; if so, it must clear registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);

        // The Integer.MIN_VALUE default is not a valid version code, so an ID saved without a
        // version is treated as stale.
        int currentVersion = getAppVersion(context);
        // Example: an ID stored under version 12 comes back empty once the app reports 13, or
        // after its seven days pass, even though the ID remains in preferences.
        if (registeredVersion != currentVersion || isRegistrationExpired(context)) {
            Timber.v("App version changed or registration expired.");
            return "";
        }
        return registrationId;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration ID
     */
    private static void setRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Timber.d("Saving regId on app version " + appVersion);
        // Logs this registration event on every call, including the empty-ID call from
        // unregisterDevice.
        Map<String, String> parameters = ((Application) context.getApplicationContext()).getFlurryParameters();
        FlurryAgent.logEvent("Device Registered for GCM",
                parameters);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        long expirationTime = System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;
        Timber.d("Setting registration expiry time to " + new Timestamp(expirationTime));
        editor.putLong(PROPERTY_ON_SERVER_EXPIRATION_TIME, expirationTime);
        // commit writes synchronously, so the ID, version and expiry are saved together before
        // this returns.
        editor.commit();
    }
}
