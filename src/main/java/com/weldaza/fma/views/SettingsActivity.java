/*
 * Builds the app's preferences screen from an XML resource and wires each entry in onCreate. It
 * sets summaries for the notification sound and the app version, and adds change listeners that
 * register or unregister push notifications and switch the language. Other entries get intents
 * that open web pages or an email chooser, derived from the gym info held by the application's
 * credentials manager. Tapping the help desk entry runs initZendesk, which shows a modal progress
 * dialog and configures the Zendesk SDK with an identity. On success it hides the dialog and opens
 * the FAQ screen; on failure it shows a connection error that closes the activity.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.RingtonePreference;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.StringUtil;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.User;
import com.zendesk.logger.Logger;
import com.zendesk.sdk.feedback.impl.BaseZendeskFeedbackConfiguration;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {
    /**
     * Created in onCreate before any listener can fire; initZendesk and its SDK callbacks use it
     * to show and hide dialogs.
     */
    private DialogHelper mDialogHelper;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Application app = (Application) getApplication();
        // Called before the preferences are inflated so that any language it applies is in effect
        // when titles and summaries load.
        app.setApplicationLanguage();

        // Every findPreference call below depends on this XML being loaded, and each lookup
        // assumes its key exists, otherwise the calls that follow throw a NullPointerException.
        addPreferencesFromResource(R.xml.activity_settings);
        mDialogHelper = new DialogHelper(this);

        // Handle the change and default value for ringtone
        RingtonePreference ringtonePref = (RingtonePreference) findPreference(getString(R.string.preference_key_notification_sound));
        SharedPreferences sp = ringtonePref.getSharedPreferences();
        // A null read means no sound has been stored yet, so a default is looked up from the
        // system notification sound, then the system ringtone.
        String savedValue = sp.getString(getString(R.string.preference_key_notification_sound), null);
        if (savedValue == null) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_NOTIFICATION_URI);
            if (ringtone == null) {
                ringtone = RingtoneManager.getRingtone(this, Settings.System.DEFAULT_RINGTONE_URI);
            }
            if (ringtone != null) {
                savedValue = ringtone.getTitle(this);
            }
        }
        setSummaryForRingtone(ringtonePref, savedValue);

        // If GCM is not installed / up to date, disable notification setting
        Resources res = getResources();
        // Read once here; any result other than SUCCESS disables the push notification checkbox
        // below.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        ringtonePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // An empty string, which is what the silent choice stores, gives the no-sound
                // text. Returning true lets the preference save the new value.
                setSummaryForRingtone(preference, (String)newValue);
                return true;
            }
        });
        // If GCM is not installed / up to date, disable notification setting
        CheckBoxPreference checkPref = (CheckBoxPreference) findPreference(getString(R.string.preference_key_notification));
        if (status != ConnectionResult.SUCCESS) {
            checkPref.setEnabled(false);
        }
        checkPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Boolean.TRUE.equals also treats a null value as unchecked. When nobody is signed
                // in, the device is registered with an empty client ID.
                if (Boolean.TRUE.equals(newValue)) {
                    String clientID = "";
                    User oAuthUser = MBAuth.getUser();
                    if (oAuthUser != null) {
                        clientID = String.valueOf(oAuthUser.getId());
                    }
                    GCMHelper.registerDevice(SettingsActivity.this, clientID, true);
                } else {
                    GCMHelper.unregisterDevice(SettingsActivity.this);
                }
                return true;
            }
        });

        // Handle the version setting
        Preference prefVersion = findPreference(getString(R.string.preference_key_version));
        // These fallbacks remain if the package lookup fails, giving the summary "N/A (N/A)";
        // otherwise a versionName of 2.1 and a versionCode of 45 show as "2.1 (45)".
        String versionName = "N/A";
        String versionCode = "N/A";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = String.valueOf(info.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        prefVersion.setSummary(String.format("%1$s (%2$s)", versionName, versionCode));

        //Handle the Studio Privacy Policy Setting
        Preference studioPrivacyPolicy = findPreference(getString(R.string.preference_key_studio_policy));
        studioPrivacyPolicy.setTitle(getString(R.string.preference_studio_privacy_policy, getString(R.string.app_name)));
        // getStudioPrivatePolicyIntent returns null when no gym contact is loaded, leaving this
        // entry with no intent to launch.
        studioPrivacyPolicy.setIntent(getStudioPrivatePolicyIntent());

        // Handle the FAQ setting
        Preference studioFAQ = findPreference(getString(R.string.preference_key_faq));
        // When the constant URL is empty, the FAQ entry is removed from the support category
        // rather than shown disabled.
        if (!StringUtil.isEmpty(ApplicationConstants.SETTINGS_FAQ_URL)) {
            studioFAQ.setIntent(NavigationActivityHelper.getBrowserIntent(this, ApplicationConstants.SETTINGS_FAQ_URL));
        } else {
            // remove this if an FAQ url is not defined
            PreferenceCategory category =  (PreferenceCategory) findPreference(getString(R.string.preference_key_support_category));
            category.removePreference(studioFAQ);
        }

        // Handle the privacy policy setting
        Preference privacyPref = findPreference(getString(R.string.preference_key_privacy));
        privacyPref.setIntent(NavigationActivityHelper.getBrowserIntent(this, ApplicationConstants.MINDBODY_LOGIN_TOS_URL));

        // Handle the help desk setting -- call zendesk SDK
        Preference helpDeskPref = findPreference(getString(R.string.preference_key_support));
        helpDeskPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

            @Override
            public boolean onPreferenceClick(Preference preference) {
                // Returning true marks the click as handled, so the preference does not also
                // launch an attached intent.
                initZendesk();
                return true;
            }
        });

        // Handle the feedback setting
        Preference feedbackEmail = findPreference(getString(R.string.preference_key_feedback));

        // Null when the gym has no feedback email; the entry is then shown but disabled.
        final Intent emailIntent = getSendEmailIntent();
        if (emailIntent != null) {
            feedbackEmail.setEnabled(true);
            feedbackEmail.setIntent(emailIntent);
        } else {
            feedbackEmail.setEnabled(false);
        }

        // Handle the language setting
        ListPreference languagePref = (ListPreference) findPreference(getString(R.string.preference_key_language));
        languagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                Application app = (Application) getApplication();
                // Stores the chosen language and starts the main navigation activity so screens
                // rebuild in it; returning true also saves the value in the list preference.
                app.updateLanguage((String)newValue);
                restartToMainActivity();
                return true;
            }
        });

        // Handle the calendar reminder setting
        ListPreference calendarReminder = (ListPreference) findPreference(getString(R.string.preference_key_calendar_reminder));
        // Index 0 always becomes the none text, and each later index formats its raw array value
        // into the minutes string. For example, an array of 0, 15 and 30 gives none followed by
        // the minutes text for 15 and for 30. The array needs at least one element, or the write
        // to index 0 throws. Only the displayed entries are replaced; the entry values still come
        // from the XML.
        String[] reminderArrayEntries = res.getStringArray(R.array.settings_calendar_reminder);
        String[] reminderPrefEntries = new String[reminderArrayEntries.length];
        reminderPrefEntries[0] = res.getString(R.string.preference_calendar_reminder_none);
        for (int i = 1; i < reminderArrayEntries.length; i++) {
            String entry = reminderArrayEntries[i];
            reminderPrefEntries[i] = res.getString(R.string.preference_calendar_reminder_min, entry);
        }
        calendarReminder.setEntries(reminderPrefEntries);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The up button closes this screen directly; any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                // go to the parent
                finish();
                ret = true;
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    private Intent getStudioPrivatePolicyIntent() {
        final Application app = (Application) getApplication();
        GymInfo gymInfo = app.getCredentialsManager().getGymInfo();
        String studioURL;
        // Returns null when gym info or its contact is missing. Otherwise the contact website is
        // used, and when that is empty a clients page URL is built from the contact's site id.
        if (gymInfo == null
                || gymInfo.getContact() == null) {
            return null;
        }
        if (StringUtil.isEmpty(gymInfo.getContact().getWebsite())) {
            studioURL = String.format(Locale.US, "https://clients.galrelor.com/ws.asp?studioid=%1$s", gymInfo.getContact().getSiteid());
        } else {
            studioURL = gymInfo.getContact().getWebsite();
        }

        return NavigationActivityHelper.getBrowserIntent(this, studioURL);
    }

    private Intent getSendEmailIntent() {
        Intent intent = null;

        final Application app = (Application) getApplication();
        GymInfo gymInfo = app.getCredentialsManager().getGymInfo();
        GymSettings settings = gymInfo != null ? gymInfo.getSettings() : null;
        // A missing settings object and an empty address both count as no feedback email.
        String feedbackEmail = (settings == null || "".equals(settings.getFeedbackEmail())) ? null : settings.getFeedbackEmail();
        if (feedbackEmail != null) {
            // ACTION_SENDTO with a mailto URI restricts handlers to email apps, and the chooser
            // lets the user pick one each time.
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + feedbackEmail));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.preference_feedback_subject));
            intent = Intent.createChooser(emailIntent, "Send Email");
        }
        return intent;
    }

    /**
     * If notification sound is enabled, displays the title for the selected ringtone. If notification sound is
     * disabled, displays the no-sound text.
     */
    private void setSummaryForRingtone(Preference preference, @Nullable String ringtoneUriString) {
        String name;
        // Null or empty means silent. Otherwise the string is parsed as a URI, and if no ringtone
        // resolves from it, the no-sound text is shown as well.
        if (!TextUtils.isEmpty(ringtoneUriString)) {
            Ringtone ringtone = RingtoneManager.getRingtone(this, Uri.parse(ringtoneUriString.toString()));

            name = ringtone != null ? ringtone.getTitle(this) : getString(R.string.preference_notification_no_sound);
        } else {
            name = getString(R.string.preference_notification_no_sound);
        }
        preference.setSummary(name);
    }

    /**
     * Starts the main navigation activity with the application context; this activity is not
     * finished here.
     */
    private void restartToMainActivity() {
        // Make new activity to refresh UI based on language changed
        NavigationActivityHelper.startMainNavigationActivity(this.getApplication(), null);
    }

    /**
     * Configure the Zendesk SDK then open the ZendeskFAQActivity
     */
    private void initZendesk() {
        // Display the loading dialog while Zendesk SDK is handling the authentication
        mDialogHelper.showModalProgressDialog();

        // A null user means nobody is signed in, so the identity stays anonymous, with no name,
        // email or external id.
        User user = MBAuth.getUser();

        // Initialize Zendesk registered user. If user is not logged in, register as anonymous user
        AnonymousIdentity.Builder id = new AnonymousIdentity.Builder();
        if (user != null) {
            id.withNameIdentifier(user.getFullName())
                    .withEmailIdentifier(user.getUsername())
                    .withExternalIdentifier("" + user.getId());
        }

        // Enable Zendesk SDK logging
        Logger.setLoggable(Application.debuggableMode());

        // The callbacks run after initialization completes, and the progress dialog stays up until
        // one of them runs. The identity and contact configuration below are set as soon as this
        // call returns, not from within a callback.
        ZendeskConfig.INSTANCE.init(this,
                getString(R.string.zendesk_subdomain),
                getString(R.string.zendesk_app_id),
                getString(R.string.zendesk_oauth_client_id),
                new ZendeskCallback<String>() {
                    @Override
                    public void onSuccess(String s) {
                        // We are authenticated and able to make API requests.
                        mDialogHelper.hideModalProgressDialog();
                        openZendeskHelpCenter();
                    }

                    @Override
                    public void onError(ErrorResponse errorResponse) {

                        // Authentication to Zendesk SDK failed: show a connection error and close the screen
                        mDialogHelper.showConnectionErrorDialog(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The screen closes only when the error dialog button is clicked,
                                // so a failed setup leaves the whole settings screen.
                                finish();
                            }
                        });
                    }
                });

        // Register Zendesk identity for current user
        ZendeskConfig.INSTANCE.setIdentity(id.build());

        // Set Zendesk feedback configuration
        ZendeskConfig.INSTANCE.setContactConfiguration(new BaseZendeskFeedbackConfiguration() {

            @Override
            public String getRequestSubject() {
                // Subject used for contact requests sent through the SDK's feedback form.
                return getString(R.string.preference_help_center_title);
            }
        });
    }

    /**
     * Start the Zendesk FAQ activity.
     */
    private void openZendeskHelpCenter() {
        // Lists help center categories and hides the contact-us button, so this screen only offers
        // articles to browse.
        new ZendeskFAQActivity.Builder()
                .listCategories()
                .showContactUsButton(false)
                .show(this);
    }
}
