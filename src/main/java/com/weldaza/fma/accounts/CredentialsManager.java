/*
 * Keeps the current client's profile, the stored login username and password, and the chosen gym's
 * data (id, gym list, MBO settings, schedule tabs, locations, gym info) in one process-wide
 * instance, and mirrors most of it in Android preferences. The constructor reloads gym data from
 * the "FitnessPref" preferences, and client data only when a gym id was saved. Most setters assign
 * the field, then persist it: objects go through ObjectSerializer into strings, while username and
 * password go to a separate FMASecurePreferences store. Clearing the gym, or replacing the gym
 * list with one that lacks the current id, resets gym-scoped state; setting a null client also
 * drops the stored credentials.
 */
package com.weldaza.fma.accounts;

import android.content.Context;
import android.content.FMASecurePreferences;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.ClientCreditCard;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.ObjectSerializer;
import com.galrelor.data.services.MBAuth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class CredentialsManager {

    public static final String APPLICATION_PREFS_NAME = "FitnessPref";

    public static final String APPLICATION_PREFS_GYM_ID_KEY = "gymId";
    private static final String APPLICATION_PREFS_GYMS_STRING_KEY = "gymsString";
    private static final String APPLICATION_PREFS_MBO_SETTINGS_KEY = "mbo_settings";
    private static final String APPLICATION_PREFS_MBO_TABS_KEY = "mbo_tabs";
    private static final String APPLICATION_PREFS_LOCATIONS_KEY = "mbo_locations";
    private static final String APPLICATION_PREFS_USERNAME_KEY = "username";
    private static final String APPLICATION_PREFS_PASSWORD_KEY = "password";
    private static final String APPLICATION_PREFS_CLIENT_STRING_KEY = "clientString";
    private static final String APPLICATION_PREFS_LOCATION_INFO_STRING_KEY = "locationInfoString";

    /**
     * Stays null until loaded from preferences or set, unlike scheduleTabs and gyms, which start
     * as empty lists.
     */
    private ArrayList<Location> mLocations;

    private Client client;
    private LocationMBOSettings locationSettings;
    /**
     * Held only in memory and never persisted, so it is null after each process start until
     * setClientAlerts is called.
     */
    private ArrayList<ClientAlert> clientAlerts;
    private ArrayList<MBOTab> scheduleTabs = new ArrayList<>();
    private ArrayList<Gym> gyms = new ArrayList<>();
    private String gymId;
    private GymInfo gymInfo;

    /**
     * In-memory copies of the values in the secure store, loaded with the client data and updated
     * by the setters.
     */
    private String clientUsername;
    private String clientPassword;

    private static CredentialsManager instance;
    /**
     * The context passed by the first getInstance call is kept for the life of the instance and
     * used for every preferences access.
     */
    private Context context;

    /**
     * Gym data must load first, because the gym id it restores decides whether client data and
     * credentials are loaded at all.
     */
    private CredentialsManager(Context context) {
        this.context = context;

        retrievePrefGymData();
        if (gymId != null) {
            retrievePrefClientData();
        }
    }

    /**
     * Creates the instance lazily on first call; later calls return it and ignore their context
     * argument.
     */
    public synchronized static CredentialsManager getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialsManager(context);
        }
        return instance;
    }

    /**
     * Persists at once; clearGym passes null here, so the stored gym info is rewritten from a null
     * object as well.
     */
    public synchronized void setGymInfo(GymInfo gymInfo) {
        this.gymInfo = gymInfo;
        storePrefLocationInfoData();
    }

    /**
     * Returns null when no gym info has been set or loaded.
     */
    public synchronized GymCredentials getGymCredentials() {
        GymInfo gymInfo = getGymInfo();
        return gymInfo == null ? null : gymInfo.getContact();
    }

    public synchronized GymInfo getGymInfo() {
        return gymInfo;
    }

    public synchronized Client getClient() {
        return client;
    }

    /**
     * Three cases: null drops the client and the stored credentials; an existing client is updated
     * in place through its own setClient, so references already handed out by getClient see the
     * new data; otherwise the passed object is adopted. The result is persisted in every case.
     */
    public synchronized void setClient(Client client) {
        if (client == null) {
            this.client = null;
            clearClientCredentials();
        } else if (this.client != null) {
            this.client.setClient(client);
        } else {
            this.client = client;
        }
        storePrefClientData();
    }

    /**
     * Depends only on MBAuth login state, not on the client field, so a user can be logged in
     * while client is still null.
     */
    public synchronized boolean isAnonymousUser() {
        return !MBAuth.isLoggedIn();
    }

    /**
     * True as soon as a client object is held, whatever the login state.
     */
    public synchronized boolean isSubscriberUser() {
        return client != null;
    }

    public synchronized String getClientId() {
        return client == null ? null : client.getId();
    }

    /**
     * Both stores are emptied with commit, which writes synchronously. The in-memory gym fields
     * (gymId, gyms, tabs, locations, settings, info) are not reset here, so their getters keep
     * returning the old values.
     */
    public synchronized void wipeoutPrefs() {
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor editor = securePreferences.edit();
        editor.clear();
        editor.commit();

        editor = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.commit();

        // Clears the client field and credentials; it also writes the client key again through
        // storePrefClientData after the stores were emptied.
        setClient(null);
    }

    /**
     * Each setter persists its own null value; the gym list and the schedule tabs are left as they
     * are.
     */
    public synchronized void clearGym() {
        setGymId(null);
        setMBOSettings(null);
        setGymInfo(null);
        setLocations(null);
    }

    /**
     * Uses commit, not apply, so the credential keys are gone from disk before the fields are
     * nulled.
     */
    private synchronized void clearClientCredentials() {
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        SharedPreferences.Editor editor = securePreferences.edit();
        editor.remove(APPLICATION_PREFS_PASSWORD_KEY);
        editor.remove(APPLICATION_PREFS_USERNAME_KEY);
        editor.commit();

        //clear local references
        clientUsername = null;
        clientPassword = null;
    }

    public synchronized String getGymId() {
        return gymId;
    }

    /**
     * On Android, putString with a null value removes the key, so setGymId(null) leaves no stored
     * gym id and the next start skips client loading.
     */
    public synchronized void setGymId(String gymId) {
        this.gymId = gymId;
        storePrefGymData();
    }

    /**
     * A value is decoded only when its string is non-empty. A missing key keeps the field default
     * (null for settings, info and locations, an empty list for tabs and gyms); a failed decode
     * logs and falls back to null or a new empty list.
     */
    private synchronized void retrievePrefGymData() {
        SharedPreferences prefs = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        gymId = prefs.getString(APPLICATION_PREFS_GYM_ID_KEY, null);

        String gymsString = prefs.getString(APPLICATION_PREFS_GYMS_STRING_KEY, null);
        String locationSettingsString = prefs.getString(APPLICATION_PREFS_MBO_SETTINGS_KEY, null);
        String scheduleTabsString = prefs.getString(APPLICATION_PREFS_MBO_TABS_KEY, null);
        String locationsString = prefs.getString(APPLICATION_PREFS_LOCATIONS_KEY, null);
        String locationInfoString = prefs.getString(APPLICATION_PREFS_LOCATION_INFO_STRING_KEY, null);

        if (!TextUtils.isEmpty(locationSettingsString)) {
            try {
                locationSettings = (LocationMBOSettings) ObjectSerializer.deserialize(locationSettingsString);
            } catch (IOException | ClassNotFoundException e) {
                locationSettings = null;
                Timber.e(e, "Error while trying to load locationSettings data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationInfoString)) {
            try {
                gymInfo = (GymInfo) ObjectSerializer.deserialize(locationInfoString);
            } catch (IOException | ClassNotFoundException e) {
                gymInfo = null;
                Timber.e(e, "Error while trying to load locationInfoString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(scheduleTabsString)) {
            try {
                scheduleTabs = (ArrayList<MBOTab>) ObjectSerializer.deserialize(scheduleTabsString);
            } catch (IOException | ClassNotFoundException e) {
                scheduleTabs = new ArrayList<>();
                Timber.e(e, "Error while trying to load scheduleTabsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(locationsString)) {
            try {
                mLocations = (ArrayList<Location>) ObjectSerializer.deserialize(locationsString);
            } catch (IOException | ClassNotFoundException e) {
                mLocations = new ArrayList<>();
                Timber.e(e, "Error while trying to load locationsString data from preferences");
            }
        }

        if (!TextUtils.isEmpty(gymsString)) {
            try {
                gyms = (ArrayList<Gym>) ObjectSerializer.deserialize(gymsString);
            } catch (IOException | ClassNotFoundException e) {
                gyms = new ArrayList<Gym>();
                Timber.e(e, "Error while trying to load gymsString data from preferences");
            }
        }
    }

    /**
     * Writes the MBO settings under "mbo_settings"; when serialization throws, null is written,
     * which removes the key.
     */
    private void storePrefLocaleCodeData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String localeCodePair = null;
        try {
            localeCodePair = ObjectSerializer.serialize(locationSettings);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString(APPLICATION_PREFS_MBO_SETTINGS_KEY, localeCodePair);
        editor.apply();
    }

    /**
     * Stores the whole tab list; on a serialization error null is written, which removes the
     * stored tabs.
     */
    private void storePrefScheduleTabsData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String tabsString = null;
        try {
            tabsString = ObjectSerializer.serialize(scheduleTabs);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locationSettings data");
        }
        editor.putString(APPLICATION_PREFS_MBO_TABS_KEY, tabsString);
        editor.apply();
    }

    /**
     * Same pattern for the locations list under "mbo_locations".
     */
    private void storePrefLocationsData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String locationsArray = null;
        try {
            locationsArray = ObjectSerializer.serialize(mLocations);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save locations data");
        }
        editor.putString(APPLICATION_PREFS_LOCATIONS_KEY, locationsArray);
        editor.apply();
    }

    /**
     * Serialization errors are ignored here without logging, and null is written in that case.
     */
    private void storePrefLocationInfoData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        String locationInfoString = null;
        try {
            locationInfoString = ObjectSerializer.serialize(gymInfo);
        } catch (IOException e) {
        }

        editor.putString(APPLICATION_PREFS_LOCATION_INFO_STRING_KEY, locationInfoString);
        editor.apply();
    }

    private void storePrefGymData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        editor.putString(APPLICATION_PREFS_GYM_ID_KEY, gymId);
        editor.apply();
    }

    /**
     * Credentials are read even when no client string is stored. Unlike the gym loader, only null
     * is skipped here, so an empty string still reaches the deserializer.
     */
    private synchronized void retrievePrefClientData() {
        SharedPreferences prefs = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        String clientString = prefs.getString(APPLICATION_PREFS_CLIENT_STRING_KEY, null);

        // Retrieve credentials from secure preferences
        SharedPreferences securePreferences = new FMASecurePreferences(context);
        clientUsername = securePreferences.getString(APPLICATION_PREFS_USERNAME_KEY, null);
        clientPassword = securePreferences.getString(APPLICATION_PREFS_PASSWORD_KEY, null);

        if (clientString != null) {
            try {
                client = (Client) ObjectSerializer.deserialize(clientString);
            } catch (IOException | ClassNotFoundException e) {
                client = null;
                Timber.e(e, "Error while trying to load Client data from preferences");
            }
        }
    }

    /**
     * Runs after every setClient call, including the null case.
     */
    private void storePrefClientData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();

        String clientString = null;
        try {
            clientString = ObjectSerializer.serialize(client);
        } catch (IOException e) {
            Timber.e(e, "Error while trying to save Client data");
        }
        editor.putString(APPLICATION_PREFS_CLIENT_STRING_KEY, clientString);
        editor.apply();
    }

    public String getClientUsername() {
        return clientUsername;
    }

    /**
     * apply writes to disk asynchronously while the field changes at once, so getClientUsername
     * reflects the new value before the write completes.
     */
    public void setClientUsername(String clientUsername) {
        SharedPreferences securePreferences = new FMASecurePreferences(context);

        SharedPreferences.Editor editor = securePreferences.edit();
        editor.putString(APPLICATION_PREFS_USERNAME_KEY, clientUsername);
        editor.apply();

        this.clientUsername = clientUsername;
    }

    /**
     * Same as setClientUsername: the secure store is written with apply and the field is updated
     * immediately.
     */
    public void setClientPassword(String clientPassword) {
        SharedPreferences securePreferences = new FMASecurePreferences(context);

        SharedPreferences.Editor editor = securePreferences.edit();
        editor.putString(APPLICATION_PREFS_PASSWORD_KEY, clientPassword);
        editor.apply();

        this.clientPassword = clientPassword;
    }

    public String getClientPassword() {
        return clientPassword;
    }

    /**
     * Taken from the studio locale of the MBO settings; null when no settings are held.
     */
    public String getLocaleCode() {
        return locationSettings != null ? locationSettings.getStudioLocale() : null;
    }

    public LocationMBOSettings getMBOSettings() {
        return locationSettings;
    }

    /**
     * Stored under "mbo_settings" by storePrefLocaleCodeData despite that method's name.
     */
    public void setMBOSettings(LocationMBOSettings locationSettings) {
        this.locationSettings = locationSettings;
        storePrefLocaleCodeData();
    }

    public ArrayList<ClientAlert> getClientAlerts() {
        return clientAlerts;
    }

    /**
     * Replaces the reference without persisting or copying it.
     */
    public void setClientAlerts(ArrayList<ClientAlert> clientAlerts) {
        this.clientAlerts = clientAlerts;
    }

    /**
     * Stops at the first alert of type MISSING_BILLING_INFO; a null or empty alert list gives
     * false.
     */
    public boolean isBillingInformationRequired() {
        boolean billingInfoRequired = false;
        if (clientAlerts != null) {
            for (ClientAlert clientAlert : clientAlerts) {
                if (clientAlert.getType() == ClientAlert.ClientAlertType.MISSING_BILLING_INFO) {
                    billingInfoRequired = true;
                    break;
                }
            }
        }
        return billingInfoRequired;
    }

    public boolean isClientCreditCardOnFile() {
        boolean creditCardOnFile = false;
        // A logged-in user may still have no client loaded; that case counts as no card on file.
        if (!isAnonymousUser() && client != null && client.getClientCreditCard() != null) {
            ClientCreditCard ccOnFile = client.getClientCreditCard();
            // All four card fields must be non-null and non-empty for the card to count.
            boolean hasLast4 = ccOnFile.getLastFour() != null && !ccOnFile.getLastFour().isEmpty();
            boolean hasCardHolder = ccOnFile.getCardHolder() != null && !ccOnFile.getCardHolder().isEmpty();
            // For example, expMonth "12" with expYear "" makes hasExpDates false, so the result is
            // false even with a last four and holder name.
            boolean hasExpDates = !(ccOnFile.getExpMonth() == null || ccOnFile.getExpMonth().isEmpty() || ccOnFile.getExpYear() == null || ccOnFile.getExpYear().isEmpty());
            creditCardOnFile = hasLast4 && hasCardHolder && hasExpDates;
        }
        return creditCardOnFile;
    }

    /**
     * Returns the live list; setScheduleTabs fills this same object, so callers' references stay
     * current after updates.
     */
    public synchronized ArrayList<MBOTab> getScheduleTabs() {
        return scheduleTabs;
    }

    /**
     * Set the schedule tabs for the current location and store them.
     *
     * @param scheduleTabs the location tabs, or <code>null</code> to keep the current tabs.
     * @see #getScheduleTabs()
     */
    public void setScheduleTabs(List<MBOTab> scheduleTabs) {
        // Copies into the existing list rather than replacing it. A null argument keeps the
        // current tabs but still persists them.
        if (scheduleTabs != null) {
            this.scheduleTabs.clear();
            this.scheduleTabs.addAll(scheduleTabs);
        }
        storePrefScheduleTabsData();
    }

    public ArrayList<Location> getLocations() {
        return mLocations;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list reach getLocations but are
     * not persisted until set again.
     */
    public void setLocations(ArrayList<Location> pLocations) {
        mLocations = pLocations;
        storePrefLocationsData();
    }

    /**
     * Both the user's preference (true when never set) and the gym settings must allow it. For
     * example, a user toggle of true with getDisableGPSSignIn() true gives false; with no gym info
     * or settings only the user toggle counts.
     */
    public synchronized boolean isGeofenceEnabled() {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        final String prefCalendarReminder = context.getString(R.string.preference_key_geofence);
        boolean geofenceEnabledPreference = preference.getBoolean(prefCalendarReminder, true);
        boolean isGeofenceEnabled = true;
        if (getGymInfo() != null && getGymInfo().getSettings() != null) {
            isGeofenceEnabled = !getGymInfo().getSettings().getDisableGPSSignIn();
        }
        return isGeofenceEnabled && geofenceEnabledPreference;
    }

    public synchronized List<Gym> getGyms() {
        return gyms;
    }

    /**
     * If the saved gym id is not in the new list, all gym-scoped state is cleared before the list
     * is stored. For example, gymId "7" with gyms "3" and "5" triggers clearGym; a null list with
     * a saved id does too.
     */
    public void setGyms(ArrayList<Gym> gyms) {
        this.gyms = gyms;
        String gymId = getGymId();
        if (gymId != null && !containsGym(gyms, gymId)) {
            clearGym();
        }
        storePrefGymsData();
    }

    /**
     * Returns false for a null id or a null list, and compares ids with equals.
     */
    private static boolean containsGym(List<Gym> gyms, String gymId) {
        if (gymId != null && gyms != null) {
            for (Gym gym : gyms) {
                if (gymId.equals(gym.getId())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Serialization errors are swallowed; null is then written, which removes the stored gym list.
     */
    private void storePrefGymsData() {
        SharedPreferences settings = context.getSharedPreferences(APPLICATION_PREFS_NAME, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = settings.edit();
        String gymsString = null;
        try {
            gymsString = ObjectSerializer.serialize(gyms);
        } catch (IOException e) {
        }
        editor.putString(APPLICATION_PREFS_GYMS_STRING_KEY, gymsString);
        editor.apply();
    }
}
