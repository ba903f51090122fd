/*
 * Drives the app from its launcher through StandIn.App and checks settings jobs against the State
 * that StandIn keeps. The jobs are the tutorial shown only on the first run, the kept preferences
 * and the links of the settings screen, push registration following the notifications switch, the
 * language switch, and the help centre. Each test starts StandIn anew and keeps its State, which
 * the tests read to see what the app registered. Preferences are tapped through their rows by tap,
 * and the default locale is restored after each test.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.PropertiesUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Locale;

import standin.State;

/**
 * The tutorial, the settings, the help centre and the language, each run from the
 * app's start against the stand-in, on a device with Play services.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Captured when the test instance is created, which happens before the test runs, so
     * restoreLocale puts back the locale that was in force before any language change.
     */
    private final Locale locale = Locale.getDefault();
    private StandIn.App app;
    private State state;

    @Before
    public void start() {
        // The State is kept so that the assertions can look up the devices and help-centre tokens
        // the app produced.
        state = StandIn.start().state();
        app = new StandIn.App(false);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /** The first start pages through the tutorial to the studio choice; the next start skips it. */
    @Test
    public void tutorialShowsOnTheFirstRunOnly() {
        app.launch();
        TutorialActivity tutorial = app.waitForActivity(TutorialActivity.class, StandIn.WAIT);
        Button next = (Button) tutorial.findViewById(R.id.tutorial_next);
        // Clicks Next once for each page but the last, checking the label every time; the last
        // page shows the done label instead, and its click moves on to the studio choice.
        int pages = tutorial.getResources().getStringArray(R.array.tutorial_pages).length;
        for (int page = 1; page < pages; page++) {
            assertEquals(tutorial.getString(R.string.next_label), next.getText().toString());
            next.performClick();
            app.waitFor(() -> true, 0);
        }
        assertEquals(tutorial.getString(R.string.tutorial_done), next.getText().toString());
        next.performClick();
        app.waitForActivity(InitLocationActivity.class, StandIn.WAIT);

        // A new process with a fresh app handle must reach the studio choice without passing the
        // tutorial, so the first-run mark survives the restart.
        StandIn.newProcess();
        StandIn.App again = new StandIn.App(false);
        again.launch();
        // A one-element array lets the lambda record, over every poll, whether the tutorial was
        // ever current; a captured local boolean could not be changed inside the lambda.
        boolean[] tutorialAgain = {false};
        assertTrue(again.waitFor(() -> {
            tutorialAgain[0] |= again.current() instanceof TutorialActivity;
            return again.current() instanceof InitLocationActivity;
        }, StandIn.WAIT));
        assertFalse(tutorialAgain[0]);
    }

    /**
     * The settings: sound, calendar reminder, e-mail confirmation and geofence kept, the studio's
     * privacy policy, the FAQ and the privacy policy in the in-app browser, and feedback by e-mail.
     */
    @Test
    public void settingsKeepTheChoicesAndOpenTheirLinks() {
        app.toMain("Northside Studio");
        app.drawer("Settings");
        SettingsActivity settings = app.waitForActivity(SettingsActivity.class, StandIn.WAIT);
        assertEquals("1.0 (1)", preference(settings, R.string.preference_key_version).getSummary().toString());

        tap(settings, R.string.preference_key_notification_sound);
        // The ringtone picker is an outside intent, so it is taken as the last one in app.outside.
        // Its result is fed back through the Robolectric shadow as if a sound had been picked.
        Intent picker = app.outside.get(app.outside.size() - 1);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        shadowOf(settings).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.parse("content://media/internal/audio/media/7")));
        // The picked URI is stored as a string under the sound key.
        assertEquals("content://media/internal/audio/media/7", preferences().getString(settings.getString(R.string.preference_key_notification_sound), null));

        tap(settings, R.string.preference_key_calendar_reminder);
        // The reminder choice is a list dialog. Position 3 is the fourth row, 15 minutes before,
        // and it is stored as the string 15.
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("No reminder", choices.getItemAtPosition(0));
        assertEquals("15 minutes before", choices.getItemAtPosition(3));
        choices.performItemClick(null, 3, 3);
        app.waitFor(() -> true, 0);
        assertEquals("15", preferences().getString(settings.getString(R.string.preference_key_calendar_reminder), null));

        // One tap turns each of these switches off; the geofence setting is read back from the
        // credentials manager rather than from preferences.
        tap(settings, R.string.preference_key_email_confirmation);
        assertFalse(preferences().getBoolean(settings.getString(R.string.preference_key_email_confirmation), true));
        tap(settings, R.string.preference_key_geofence);
        assertFalse(Application.getInstance().getCredentialsManager().isGeofenceEnabled());

        // The FAQ and privacy links are derived from the configured server address, so the
        // expected values are built the same way; the studio policy link comes from the studio
        // data.
        String server = PropertiesUtils.getStringProperty("fma.server");
        String[][] links = {{"studio_policy", "https://northside.example"}, {"faq", server + "web/faq/"},
                {"privacy", server + "web/privacy/"}};
        for (String[] link : links) {
            // The preference key resources are looked up by name from the short link names, so one
            // loop covers all three rows.
            tap(settings, settings.getResources().getIdentifier("preference_key_" + link[0], "string", settings.getPackageName()));
            BrowserActivity browser = app.waitForActivity(BrowserActivity.class, StandIn.WAIT);
            assertEquals(link[1], shadowOf((WebView) browser.findViewById(R.id.webview)).getLastLoadedUrl());
            // The open-outside button of the action bar.
            assertTrue(browser.findViewById(R.id.schedule_share).isShown());
            // Back returns to the settings before the next row is tapped, because tap needs the
            // settings list.
            browser.onBackPressed();
            app.waitForActivity(SettingsActivity.class, StandIn.WAIT);
        }

        tap(settings, R.string.preference_key_feedback);
        // The feedback tap sends a wrapping intent whose EXTRA_INTENT is the mail intent. The
        // inner intent is unpacked before its action, address and subject are checked.
        Intent mail = app.outside.get(app.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:feedback@northside.example", mail.getDataString());
        assertEquals("App feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Push: the studio choice registers the device with the engage API; turning notifications
     * off in the settings unregisters it (the inbox is then empty), turning them on registers it.
     */
    @Test
    public void pushRegistrationFollowsTheNotificationsSetting() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        // Registration happens asynchronously, so the test polls until a registration id is
        // stored. It then checks that the State holds a device under the key 11 with that id.
        assertTrue(app.waitFor(() -> !GCMHelper.getRegistrationId(main).isEmpty(), StandIn.WAIT));
        String device = GCMHelper.getRegistrationId(main);
        assertNotNull(state.device("11", device));

        app.drawer("Settings");
        SettingsActivity settings = app.waitForActivity(SettingsActivity.class, StandIn.WAIT);
        tap(settings, R.string.preference_key_notification);
        // Turning notifications off must both remove the device from the State and clear the
        // registration id stored on the device.
        assertTrue(app.waitFor(() -> state.device("11", device) == null && GCMHelper.getRegistrationId(main).isEmpty(), StandIn.WAIT));
        settings.onBackPressed();
        app.drawer("Notifications");
        // With the device unregistered, the notifications screen shows its empty message.
        assertTrue(app.waitFor(() -> app.screen().contains(main.getString(R.string.notifications_empty)), StandIn.WAIT));

        app.drawer("Settings");
        tap(app.waitForActivity(SettingsActivity.class, StandIn.WAIT), R.string.preference_key_notification);
        // Turning notifications back on registers the same id again, not a new one.
        assertTrue(app.waitFor(() -> state.device("11", device) != null && device.equals(GCMHelper.getRegistrationId(main)), StandIn.WAIT));
    }

    /** Another language restarts the main screen in it. */
    @Test
    public void languageRestartsTheAppInIt() {
        app.toMain("Northside Studio");
        app.drawer("Settings");
        SettingsActivity settings = app.waitForActivity(SettingsActivity.class, StandIn.WAIT);
        tap(settings, R.string.preference_key_language);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 2 of the language list is Spanish. Choosing it must finish the settings screen
        // and bring up a main screen in that language.
        assertEquals("Español", choices.getItemAtPosition(2));
        choices.performItemClick(null, 2, 2);

        assertTrue(app.waitFor(() -> app.current() instanceof MainNavigationActivity && settings.isFinishing(), StandIn.WAIT));
        Activity main = app.current();
        // The new main screen's configuration carries Spanish, and once loaded its text contains a
        // Spanish month name.
        assertEquals("es", main.getResources().getConfiguration().locale.getLanguage());
        assertTrue(app.screen(), app.waitFor(() -> app.screen().contains("diciembre"), StandIn.WAIT));
    }

    /** The help centre of the settings: Zendesk set up with the signed-in client, then its FAQ. */
    @Test
    public void helpCentreOpensTheFaqForTheSignedInClient() {
        app.toMain("Northside Studio");
        // The sign-in comes first because the help centre is set up with the signed-in client's
        // identity.
        app.signIn("alex.morgan@example.com", "Stand-in-2024");
        app.drawer("Settings");
        SettingsActivity settings = app.waitForActivity(SettingsActivity.class, StandIn.WAIT);
        tap(settings, R.string.preference_key_support);

        ZendeskFAQActivity faq = app.waitForActivity(ZendeskFAQActivity.class, StandIn.WAIT);
        ShadowWebView page = shadowOf((WebView) faq.findViewById(R.id.help_center_webview));
        assertTrue(app.waitFor(() -> page.getLastLoadedUrl() != null, StandIn.WAIT));
        assertEquals(settings.getString(R.string.zendesk_subdomain) + "/hc", page.getLastLoadedUrl());
        // The page goes with the access token that the help centre gave for the client's identity.
        JsonObject identity = state.helpCentreTokens.get(page.getLastAdditionalHttpHeaders().get("Authorization").substring(7));
        assertEquals("alex.morgan@example.com", identity.get("email").getAsString());
        assertEquals("Alex Morgan", identity.get("name").getAsString());
    }

    /**
     * These are the app's default shared preferences, where the settings screen stores its
     * choices.
     */
    private static android.content.SharedPreferences preferences() {
        return PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
    }

    private static Preference preference(SettingsActivity settings, int key) {
        return settings.findPreference(settings.getString(key));
    }

    /** Taps the row of the preference in the settings list. */
    @SuppressWarnings("deprecation")
    private void tap(SettingsActivity settings, int key) {
        Preference preference = preference(settings, key);
        ListView list = settings.getListView();
        ListAdapter rows = list.getAdapter();
        // Rows are matched to the preference object by identity, so the tap does not depend on a
        // row's position. A missing row fails the test rather than skipping the tap.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == preference) {
                list.performItemClick(null, i, i);
                // Lets queued work run, so the tap's effects are visible before the caller
                // asserts.
                app.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("No settings row " + settings.getString(key));
    }
}
