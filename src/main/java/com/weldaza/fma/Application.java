/*
 * Process-wide application object that sets up global state in attachBaseContext and onCreate,
 * then serves the rest of the app through the static getInstance(). onCreate stores the singleton,
 * reads the locale and package version into static fields, initializes MBAuth, credentials and
 * storage, applies the saved language, and starts the analytics trackers and crash reporting, in
 * that order. The gym queries read the gym list and the selected gym id from the
 * CredentialsManager created during onCreate and use its field directly. Preference helpers keep
 * the tutorial flag and language, and a map caches one Google Analytics tracker per TrackerName.
 */
package com.weldaza.fma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;

import com.amplitude.api.Amplitude;
import com.crashlytics.android.Crashlytics;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StorageManager;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galrelor.data.services.MBAuth;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

public class Application extends android.app.Application {
    /** The app version name. */
    public static String APP_VERSION;

    /** The app version code. */
    public static int APP_VERSION_NUMBER;

    /** The device locale at startup. */
    public static String LOCALE;

    /**
     * Package name of the running app, available from attachBaseContext onward.
     */
    public static String PACKAGE_NAME;

    /**
     * Private preferences file holding the tutorial flag; the language choice lives in the default
     * shared preferences instead.
     */
    public static final String APPLICATION_PREFS_NAME = "FMAPref";
    /**
     * An absent key reads as true, so the tutorial shows until setTutorialViewed writes false.
     */
    public static final String APPLICATION_SHOW_TUTORIAL_KEY =
            "com.weldaza.fma.APPLICATION_SHOW_TUTORIAL_KEY";

    /**
     * Singleton instance of the Application class
     */
    private static Application instance;

    /**
     * Singleton instance of the CredentialsManager class
     */
    private CredentialsManager credentialsManager;

    /**
     * One tracker per TrackerName, filled lazily by getTracker under the instance lock.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installs the secondary dex files right after the base context is attached, before later
        // setup loads classes from them.
        MultiDex.install(this);
        // Set here, before anything can load the receivers whose actions are built from it (the
        // test runtime creates the manifest's receivers before onCreate).
        PACKAGE_NAME = base.getPackageName();
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Stored first so getInstance works for the setup steps that follow.
        instance = this;

        // Read before setApplicationLanguage changes the resource locale, so it holds the locale
        // at startup.
        LOCALE = getResources().getConfiguration().locale.toString();
        MBAuth.init(this);

        // If the package lookup fails, APP_VERSION stays null and APP_VERSION_NUMBER stays 0.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            APP_VERSION = pInfo.versionName;
            APP_VERSION_NUMBER = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // version info stays unset
        }

        // initialize credentials manager
        getCredentialsManager();

        // initialize the storage manager
        StorageManager.buildInstance(this);

        // apply the selected language
        setApplicationLanguage();

        // Initialize GoogleAnalytics and other tracking
        startTrackers();

        // Crash reporting
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Flurry, then Google Analytics, then Amplitude; getTracker here only fills the cache and its
     * result is discarded.
     */
    private void startTrackers() {
        // start the Flurry tracker
        startFlurryTracker();

        // initialize the global tracker
        getTracker(TrackerName.GLOBAL_TRACKER);

        //initialize the amplitude tracker
        startAmplitudeTracker();
    }

    /**
     * Set the application language
     */
    public void setApplicationLanguage() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences
                (getApplicationContext());
        // An empty default means no saved choice, which updateLanguage maps to the system locale.
        String lang = prefs.getString(getString(R.string.preference_key_language), "");
        Timber.d("Language selected: " + lang);
        updateLanguage(lang);
    }

    /**
     * Get the Credentials Manager singleton instance
     */
    public CredentialsManager getCredentialsManager() {
        // Created lazily, so the field is null until this first runs; onCreate calls it early so
        // the gym methods can read the field directly.
        if (credentialsManager == null) {
            credentialsManager = CredentialsManager.getInstance(getApplicationContext());
        }
        return credentialsManager;
    }

    /**
     * Check if the user has many gyms that does not have the same studioID
     * @return boolean - true if the user has gyms without the same studioID, false otherwise
     */
    public boolean hasManyStudiosWithDifferentStudioID() {
        // Distinct studio ids are gathered with a contains check; e.g. gyms with studio ids 5, 5,
        // 7 give [5, 7] and true, while an empty list gives false.
        List<Gym> gyms = credentialsManager.getGyms();

        List<Integer> studioIDList = new ArrayList<>();
        for (Gym gym : gyms) {
            if (!studioIDList.contains(gym.getStudioID())) {
                studioIDList.add(gym.getStudioID());
            }
        }

        return studioIDList.size() > 1;
    }

    /**
     * Get the List of gyms that have the same studioID
     * @return List<Gym> - list of gyms with the same as the selected gyms studioID
     */
    public List<Gym> getGymsWithSameStudioID() {
        List<Gym> gyms = credentialsManager.getGyms();

        List<Gym> sameStudioIDList = new ArrayList<>();
        // No gym matches when the stored gym id matches none, since getSelectedGym then returns
        // null.
        Gym selectedGym = getSelectedGym();
        for (Gym gym : gyms) {
            if (selectedGym != null && gym.getStudioID().equals(selectedGym.getStudioID())) {
                sameStudioIDList.add(gym);
            }
        }

        return sameStudioIDList;
    }

    /**
     * Get the List of gyms without the same studioID
     * @return List<Gym> - list of gyms without the same as the selected gyms studioID
     */
    public List<Gym> getGymsWithDifferentStudioID() {
        List<Gym> gyms = credentialsManager.getGyms();

        List<Gym> differentStudioIDList = new ArrayList<>();
        Gym selectedGym = getSelectedGym();
        for (Gym gym : gyms) {
            // With no selected gym every gym counts as different, the mirror of
            // getGymsWithSameStudioID returning an empty list in that case.
            if (selectedGym == null || !gym.getStudioID().equals(selectedGym.getStudioID())) {
                differentStudioIDList.add(gym);
            }
        }

        return differentStudioIDList;
    }

    /**
     * Check if the user has one gym
     * @return boolean - true if the user has only one gym, false otherwise
     */
    public boolean hasOneGym() {
        List<Gym> gyms = credentialsManager.getGyms();

        // A null list counts as not having one gym.
        return gyms != null && gyms.size() == 1;
    }

    /**
     * Returns the first gym in list order whose id equals the stored gym id, or null when the list
     * or stored id is null or nothing matches.
     */
    public Gym getSelectedGym() {
        List<Gym> gyms = credentialsManager.getGyms();

        Gym returnValue = null;
        if (gyms != null && getCredentialsManager().getGymId() != null) {
            for (Gym gym : gyms) {
                if (getCredentialsManager().getGymId().equals(gym.getId())) {
                    returnValue = gym;
                    break;
                }
            }
        }

        return returnValue;
    }

    public boolean isWebPaymentsEnabledForSelectedGym() {
        GymInfo gymInfo = getCredentialsManager().getGymInfo();
        GymSettings gymSettings = gymInfo != null? gymInfo.getSettings() : null;
        // False when gym info or its settings are missing.
        return gymSettings != null ? gymSettings.getForceWebPayments() : false;
    }

    public Contact getGymContact() {
        // Null when no gym info is stored.
        return getCredentialsManager().getGymInfo() != null
                        ? getCredentialsManager().getGymInfo().getContact()
                        : null;
    }

    /**
     * Uses the current gym contact and this application's CredentialsManager field.
     */
    public Map<String, String> getFlurryParameters() {
        return getFlurryParameters(this, getGymContact(), credentialsManager);
    }

    /**
     * Package, app name and version are always put; SiteID and LocationID only with a contact;
     * ClientID and UserID only when a client id or a user exists.
     */
    public static Map<String, String> getFlurryParameters(Context context, Contact contact,
                                                          CredentialsManager credentialsManager) {
        Map<String, String> params = new HashMap<>();

        params.put("Package", context.getPackageName());
        params.put("AppName", context.getString(R.string.app_name));
        PackageManager manager = context.getPackageManager();
        String appVersion = "1.0";

        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // keeps the default version
        }
        params.put("AppVersion", appVersion);

        if(contact != null) {
            params.put("SiteID",contact.getSiteid());
            params.put("LocationID",contact.getLocationid());
        }



        String clientID = null;
        // The credentialsManager argument must be non-null here; only the client and its id are
        // optional.
        if (credentialsManager.getClient() != null) {
            clientID = credentialsManager.getClient().getId();
        }
        if (clientID != null) {
            params.put("ClientID", clientID);
        }
        if (MBAuth.getUser() != null) {
            params.put("UserID", String.valueOf(MBAuth.getUser().getId()));
        }
        return params;
    }

    public void showTutorialScreen() {
        SharedPreferences preferences = getSharedPreferences(APPLICATION_PREFS_NAME, MODE_PRIVATE);
        // Launches the tutorial while the flag is missing or true; this does not clear the flag,
        // which setTutorialViewed does.
        if (preferences.getBoolean(APPLICATION_SHOW_TUTORIAL_KEY, true)) {
            NavigationActivityHelper.startTutorialActivity(this);
        }
    }

    public void setTutorialViewed() {
        SharedPreferences preferences = getSharedPreferences(APPLICATION_PREFS_NAME, MODE_PRIVATE);

        // Writes only while the flag is still true, so later calls touch no storage.
        if (preferences.getBoolean(APPLICATION_SHOW_TUTORIAL_KEY, true)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(APPLICATION_SHOW_TUTORIAL_KEY, false);
            // commit writes synchronously, so the flag is stored when this returns.
            editor.commit();
        }
    }

    /**
     * Sets both the process default locale and the resource configuration locale, so
     * Locale.getDefault and string lookups follow the chosen language.
     */
    private void updateAppLocale(Locale pLocale) {
        Timber.d("Locale selected: " + pLocale);
        //Change Locale
        Locale.setDefault(pLocale);
        // A fresh Configuration with only the locale set is applied to this app's Resources
        // together with their display metrics.
        Configuration config = new Configuration();
        config.locale = pLocale;
        //Update Configuration
        Resources lResources = getResources();
        lResources.updateConfiguration(config, lResources.getDisplayMetrics());
    }

    public void updateLanguage(String pLocaleCode) {
        Locale locale;
        // A null or empty code falls back to the system locale, not the app's current one.
        if (pLocaleCode == null || "".equals(pLocaleCode)) {
            Configuration config = Resources.getSystem().getConfiguration();
            locale = config.locale;
        } else {
            // Region codes are mapped explicitly because new Locale(code) treats the whole string
            // as a language; e.g. "pt_br" or "pt_BR" becomes pt-BR, while "es" falls through to
            // new Locale("es"); only the pt_br match ignores case.
            if (pLocaleCode.equals("zh_CN")) {
                locale = Locale.SIMPLIFIED_CHINESE;
            } else if (pLocaleCode.equals("zh_TW")) {
                locale = Locale.TRADITIONAL_CHINESE;
            } else if (pLocaleCode.equals("fr_CA")) {
                locale = Locale.CANADA_FRENCH;
            } else if (pLocaleCode.equals("de_CH")) {
                locale = new Locale("de", "CH");
            } else if (pLocaleCode.equalsIgnoreCase("pt_br")) {
                locale = new Locale("pt", "BR");
            } else {
                locale = new Locale(pLocaleCode);
            }
        }
        updateAppLocale(locale);
    }

    /**
     * Return true if we want the whole application to debug
     */
    public static boolean debuggableMode() {
        // Always false, so anything gated on this stays off.
        return false;
    }

    /**
     * Null until onCreate has run.
     */
    public static Application getInstance() {
        return instance;
    }

    /**
     * Creates at most one tracker per name; both switch branches build from the same
     * global_tracker config.
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;
            switch (trackerId) {
                case GLOBAL_TRACKER:
                    t = analytics.newTracker(R.xml.global_tracker);
                    break;
                default:
                    t = analytics.newTracker(R.xml.global_tracker);
                    break;
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    public synchronized Tracker getGlobalTracker() {
        return getTracker(TrackerName.GLOBAL_TRACKER);
    }

    public synchronized void sendGAEvent(String category, String action) {
        sendGAEvent(category, action, null, 0);
    }

    /**
     * A null label and a value of 0 are both left off the event.
     */
    public synchronized void sendGAEvent(String category, String action, String label, long value) {

        HitBuilders.EventBuilder b = new HitBuilders.EventBuilder().setCategory(category).setAction(action);
        if (label != null) {
            b.setLabel(label);
        }

        if (value != 0) {
            b.setValue(value);
        }

        getGlobalTracker().send(b.build());
    }

    public static enum TrackerName {
        GLOBAL_TRACKER
    }

    private void startAmplitudeTracker() {
        String amplitudeKey = getString(R.string.amplitude_key);
        // A user id is attached only when MBAuth reports a logged-in user; otherwise Amplitude
        // starts without one.
        String userId = MBAuth.isLoggedIn() && MBAuth.getUser() != null? String.valueOf(
                MBAuth.getUser().getId()) : null;
        Amplitude.getInstance().initialize(this, amplitudeKey, userId)
                .enableForegroundTracking(this);
        Amplitude.getInstance().trackSessionEvents(true);
    }

    /**
     * Turns off Flurry's uncaught-exception capture; crash reporting comes from Crashlytics,
     * started in onCreate.
     */
    private void startFlurryTracker() {
        //Init Flurry
        FlurryAgent.init(this, ApplicationConstants.FLURRY_API_KEY);
        // Disable Flurry Exception Handling
        FlurryAgent.setCaptureUncaughtExceptions(false);
    }
}
