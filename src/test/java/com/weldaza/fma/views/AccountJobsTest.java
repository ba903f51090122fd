/*
 * Drives the app through account scenarios end to end under Robolectric. Each test starts from
 * freshly reset server data through StandIn.start in the @Before method, then walks from the
 * launcher to a studio's main screen through StandIn.App. It acts on views and dialogs as a user
 * would, then checks both the app's state (CredentialsManager, MBAuth) and the server's recorded
 * users, clients and mails. After each action the private helpers run app.waitFor, so the main
 * looper and any started activities catch up before the next assertion.
 */
package com.weldaza.fma.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.Token;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.views.MenuDrawerItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.Model;
import standin.StandInServer;

/**
 * The jobs run from the launcher against the stand-in: studio choice and switch, sign-in
 * (password, studio account with upgrade, Facebook), forgot password, account creation and
 * activation, log out and the session kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * EMAIL and PASSWORD must match a user in the server's seed data; the sign-in test expects
     * this user to resolve to client 100001.
     */
    private static final String EMAIL = "alex.morgan@example.com";
    private static final String PASSWORD = "Stand-in-2024";

    /**
     * Reset before each test by startStandIn. Tests read and change its state() directly, to set
     * up data or to check what the app sent.
     */
    private StandInServer server;
    /**
     * JUnit makes a new instance per test, so each test gets an empty activity stack; false keeps
     * screen printing off.
     */
    private final StandIn.App app = new StandIn.App(false);

    @Before
    public void startStandIn() {
        // start also runs newProcess, which drops singletons carried over from the previous test,
        // and then resets the server's data.
        server = StandIn.start();
    }

    @Test
    public void quickPickerSwitchesStudioAndLoadsItsInformation() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        CredentialsManager credentials = Application.getInstance().getCredentialsManager();
        // The picker path leaves two locations in the credentials, and the quick picker below
        // lists both.
        assertEquals(2, credentials.getLocations().size());

        // Selecting this spinner item opens the studio list as an AlertDialog, read next through
        // ShadowDialog.
        actionBar(main, R.string.switch_studio);
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView list = ((AlertDialog) picker).getListView();
        List<String> studios = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            studios.add(String.valueOf(list.getItemAtPosition(i)));
        }
        // The items are compared in display order, so position 0, tapped next, is the Harbour
        // entry.
        assertEquals("[Harbour Studio, British Columbia, Northside Studio, Oregon]", studios.toString());
        list.performItemClick(null, 0, 0);

        // Waits for the drawer to be rebuilt for the new studio; drawerTitles also includes the
        // children of each group.
        assertTrue(app.waitFor(() -> drawerTitles(main).contains("Group Fitness"), StandIn.WAIT));
        assertFalse(drawerTitles(main).contains("Yoga & Cycling"));
        // A tab of no booking kind is a row of its own.
        assertTrue(drawerTitles(main).contains("Harbour Timetable"));
        // After the switch only the chosen studio remains: its id, a single location and its
        // settings.
        assertEquals("12", credentials.getGymId());
        assertEquals(1, credentials.getLocations().size());
        assertNotNull(credentials.getMBOSettings());
        // Harbour asks for a card on file, which a signed-out user has not got.
        assertEquals(1, credentials.getClientAlerts().size());
    }

    @Test
    public void signInWithPasswordAfterAWrongOne() {
        app.toMain("Northside Studio");
        Activity auth = app.openLogin();
        // A wrong password must leave the user signed out and show the invalid-login dialog. Its
        // neutral button dismisses it, so the same form is reused for the second try.
        login(auth, EMAIL, "wrong-password");
        waitForDialog(auth.getString(R.string.dialog_invalid_login_message));
        assertFalse(MBAuth.isLoggedIn());
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        login(auth, EMAIL, PASSWORD);
        // Both conditions must hold at once, because the main screen is also shown while signed
        // out.
        assertTrue(app.waitFor(() -> app.current() instanceof MainNavigationActivity && MBAuth.isLoggedIn(), StandIn.WAIT));
        MainNavigationActivity main = (MainNavigationActivity) app.current();
        // The drawer's header row changes from menu_login to menu_my_account once the signed-in
        // account is loaded.
        assertTrue(app.waitFor(() -> drawerIds(main).contains(R.string.menu_my_account), StandIn.WAIT));
        assertEquals("100001", Application.getInstance().getCredentialsManager().getClient().getId());
    }

    @Test
    public void studioAccountSignInOffersTheUpgradeAndSignsInTheNewAccount() {
        app.toMain("Northside Studio");
        Activity auth = app.openLogin();
        login(auth, "casey.rivera@example.com", "Northside-7");
        // This account gets the upgrade prompt; its positive button accepts it.
        waitForDialog(auth.getString(R.string.account_upgrade_accept_title));
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // app.screen() is the failure message, so a failing run shows where the app stopped.
        assertTrue(app.screen(), app.waitFor(() -> app.current() instanceof MainNavigationActivity && MBAuth.isLoggedIn(), StandIn.WAIT));
        assertEquals("casey.rivera@example.com", MBAuth.getUser().getUsername());
        Model.User user = server.state().findUserByEmail("casey.rivera@example.com");
        // The server must have linked client 100002 at site 1001 to the user created by the
        // upgrade.
        assertEquals(user.id, server.state().client(1001, "100002").userId);
        assertEquals("100002", Application.getInstance().getCredentialsManager().getClient().getId());
    }

    /**
     * The Facebook SDK's login screen needs Facebook's servers, so the run starts where the SDK
     * has handed the app a token (the SDK's current token, which the Facebook button uses).
     */
    @Test
    public void facebookTokenWithoutAccountOffersSignUpAndSignsIn() {
        // Sets the hide flag in studio 11's settings to 0 so the login screen offers the Facebook
        // button.
        server.state().studio("11").settings.addProperty("hide_facebook_login", 0);
        // Records each URI a connection asks a proxy for. The list is copy-on-write because
        // network threads add to it while the test thread may read it.
        List<URI> connections = new CopyOnWriteArrayList<>();
        ProxySelector previous = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                connections.add(uri);
                // Delegates to the earlier selector, so connections still go out as before and are
                // only recorded.
                return previous.select(uri);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        // The finally block restores the earlier selector even if an assertion fails, so later
        // tests are not recorded.
        try {
            app.toMain("Northside Studio");
            Activity auth = app.openLogin();
            // Sets the SDK's current token as if its login had finished; the user id in it is
            // checked on the server's user afterwards.
            AccessToken.setCurrentAccessToken(new AccessToken("fb-token-jordan", FacebookSdk.getApplicationId(),
                    "fb-100200400", null, null, null, null, null, null));
            auth.findViewById(R.id.fb_login).performClick();
            // The app offers to create an account from the Facebook identity; nobody is signed in
            // until it is accepted.
            waitForDialog(auth.getString(R.string.account_create_from_facebook));
            assertFalse(MBAuth.isLoggedIn());
            tapDialog(DialogInterface.BUTTON_POSITIVE);

            assertTrue(app.screen(), app.waitFor(() -> app.current() instanceof MainNavigationActivity && MBAuth.isLoggedIn(), StandIn.WAIT));
            assertEquals("jordan.lee@example.com", MBAuth.getUser().getUsername());
            assertEquals("fb-100200400", server.state().findUserByEmail("jordan.lee@example.com").facebookId);
            // Runs the looper for another second, so requests started after sign-in are made and
            // recorded too.
            app.waitFor(() -> false, 1000);
        } finally {
            ProxySelector.setDefault(previous);
        }
        // Every recorded connection must have gone to localhost; any other host fails with that
        // URI as the message.
        for (URI uri : connections) {
            assertEquals(uri.toString(), "localhost", uri.getHost());
        }
    }

    @Test
    public void forgotPasswordSendsTheResetForAKnownEmailOnly() {
        app.toMain("Northside Studio");
        Activity auth = app.openLogin();
        auth.findViewById(R.id.forgot_password).performClick();
        // Waits until the forgot-password form has replaced the login form in the same activity.
        app.waitFor(() -> auth.findViewById(R.id.user_email) != null, StandIn.WAIT);

        ((TextView) auth.findViewById(R.id.user_email)).setText("nobody@example.com");
        auth.findViewById(R.id.next).performClick();
        // An address the server does not know must bring up the invalid-email dialog.
        waitForDialog(auth.getString(R.string.forgot_password_invalid_email));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        ((TextView) auth.findViewById(R.id.user_email)).setText(EMAIL);
        auth.findViewById(R.id.next).performClick();
        waitForDialog(auth.getString(R.string.forgot_password_success));
        // The known address must yield exactly one mail, addressed to it.
        assertEquals(1, server.state().mails.size());
        assertEquals(EMAIL, server.state().mails.get(0).to);

        // The user leaves before the reply: the reset is still sent, and the reply finds no page.
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        auth.findViewById(R.id.forgot_password).performClick();
        app.waitFor(() -> auth.findViewById(R.id.user_email) != null, StandIn.WAIT);
        ((TextView) auth.findViewById(R.id.user_email)).setText(EMAIL);
        auth.findViewById(R.id.next).performClick();
        // backOut finishes and destroys the activity right after Next, before the reply is
        // delivered.
        app.backOut();
        // The server must still record the second reset mail.
        assertTrue(app.waitFor(() -> server.state().mails.size() == 2, StandIn.WAIT));
        // Keeps the looper running so the late reply arrives after the activity has gone, within
        // this test.
        app.waitFor(() -> false, 500);
    }

    @Test
    public void createAccountChecksTheEmailThenCreatesAndSignsIn() {
        app.toMain("Northside Studio");
        // Opens the login screen through the drawer instead of openLogin, which would click past
        // the account options that this test needs.
        drawer((MainNavigationActivity) app.current(), R.string.menu_login);
        Activity auth = app.waitForActivity(AuthenticationActivity.class, StandIn.WAIT);
        app.waitFor(() -> auth.findViewById(R.id.create_account) != null, StandIn.WAIT);
        auth.findViewById(R.id.create_account).performClick();
        app.waitFor(() -> auth.findViewById(R.id.button_next) != null, StandIn.WAIT);
        TextView email = (TextView) auth.findViewById(R.id.email);
        View next = auth.findViewById(R.id.button_next);

        // The e-mail is required: Next stays off without a valid one.
        assertFalse(next.isEnabled());
        // An address without a domain must keep Next disabled.
        email.setText("sam.taylor@");
        assertFalse(next.isEnabled());
        email.setText("sam.taylor@example.com");
        assertTrue(next.isEnabled());
        next.performClick();
        // The rest of the form is shown only after Next accepts the email.
        assertTrue(app.waitFor(() -> auth.findViewById(R.id.create_account_fields).isShown(), StandIn.WAIT));
        Spinner countries = (Spinner) auth.findViewById(R.id.country);
        // The country list fills in later; the test expects exactly two entries.
        assertTrue(app.waitFor(() -> countries.getAdapter() != null && countries.getCount() == 2, StandIn.WAIT));
        // The device's country is picked, shown by its name.
        assertEquals("United States", ((TextView) countries.getSelectedView()).getText().toString());

        ((TextView) auth.findViewById(R.id.first_name)).setText("Sam");
        ((TextView) auth.findViewById(R.id.last_name)).setText("Taylor");
        ((TextView) auth.findViewById(R.id.password)).setText("Sam-pass-1");
        ((TextView) auth.findViewById(R.id.verify_password)).setText("Sam-pass-2");
        next.performClick();
        // Mismatched passwords must stop the request before any user is created, as the assertNull
        // below checks.
        waitForDialog(auth.getString(R.string.create_account_password_validation_error));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertNull(server.state().findUserByEmail("sam.taylor@example.com"));

        ((TextView) auth.findViewById(R.id.verify_password)).setText("Sam-pass-1");
        next.performClick();
        waitForDialog(auth.getString(R.string.profile_create_account_success));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        // Dismissing the success dialog must bring the app back to the main screen, signed in.
        MainNavigationActivity main = app.waitForActivity(MainNavigationActivity.class, StandIn.WAIT);
        assertTrue(app.waitFor(() -> drawerIds(main).contains(R.string.menu_my_account), StandIn.WAIT));
        Model.User user = server.state().findUserByEmail("sam.taylor@example.com");
        assertEquals("Taylor", user.lastName);
        // The server's stored user and MBAuth's user must carry the same id.
        assertEquals(user.id, MBAuth.getUser().getId());
    }

    @Test
    public void activateAccountResendsTheLinkAndRereadsTheStateOnResume() {
        // A new user added to the server before the app starts; it stays unverified until the test
        // flips the flag.
        Model.User riley = new Model.User();
        riley.email = "riley.chen@example.com";
        riley.password = PASSWORD;
        riley.firstName = "Riley";
        riley.lastName = "Chen";
        server.state().addUser(riley);
        app.toMain("Northside Studio");
        MainNavigationActivity main = app.signIn(riley.email, PASSWORD);
        // For this account, Buy services shows the button that resends the activation link.
        drawer(main, R.string.menu_buy_services);
        assertTrue(app.waitFor(() -> main.findViewById(R.id.resend_activation) != null, StandIn.WAIT));

        main.findViewById(R.id.resend_activation).performClick();
        // The dialog quotes the address the link was sent to, and the server's first mail must go
        // there.
        waitForDialog(riley.email);
        assertEquals(riley.email, server.state().mails.get(0).to);
        tapDialog(DialogInterface.BUTTON_POSITIVE);

        // The link in the mail is followed elsewhere; coming back to the app re-reads the account.
        riley.verified = true;
        // The app still holds the state it read at sign-in until it reads the account again.
        assertFalse(MBAuth.getUser().isVerified());
        // background pauses, stops, restarts and resumes the main screen; the flag set above must
        // then reach MBAuth.
        app.background();
        assertTrue(app.waitFor(() -> MBAuth.getUser().isVerified(), StandIn.WAIT));
    }

    @Test
    public void signInIsKeptAcrossRestartsUntilLogOut() {
        app.toMain("Northside Studio");
        app.signIn(EMAIL, PASSWORD);

        // newProcess drops the app's singletons, so the session must come back from stored
        // preferences.
        StandIn.newProcess();
        app.launch();
        MainNavigationActivity main = app.waitForActivity(MainNavigationActivity.class, StandIn.WAIT);
        assertTrue(app.waitFor(() -> drawerIds(main).contains(R.string.menu_my_account), StandIn.WAIT));
        assertTrue(MBAuth.isLoggedIn());

        // Log out is an item of the action bar's navigation spinner.
        actionBar(main, R.string.logout);
        assertTrue(app.waitFor(() -> drawerIds(main).contains(R.string.menu_login), StandIn.WAIT));
        assertFalse(MBAuth.isLoggedIn());
        assertNull(MBAuth.getUser());
        // After log out the user token remains, in the Access state.
        assertEquals(Token.TokenState.Access, MBAuth.getUserToken().getState());

        // A second restart checks that the log out was stored as well.
        StandIn.newProcess();
        app.launch();
        MainNavigationActivity again = app.waitForActivity(MainNavigationActivity.class, StandIn.WAIT);
        assertTrue(app.waitFor(() -> drawerIds(again).contains(R.string.menu_login), StandIn.WAIT));
        assertFalse(MBAuth.isLoggedIn());
    }

    private void waitForDialog(String text) {
        // The text is looked up in app.screen(), which holds both the resumed screen's texts and
        // the shown dialog's, so a match may come from either; on timeout it fails with the
        // current screen.
        if (!app.waitFor(() -> dialogShowing() && app.screen().contains(text), StandIn.WAIT)) {
            throw new AssertionError("No dialog with \"" + text + "\"; now at:\n" + app.screen());
        }
    }

    /**
     * Unlike StandIn.App.drawer, this matches top-level rows by menu id and does not fail when
     * none matches; it clicks every match, then runs the looper once.
     */
    private void drawer(MainNavigationActivity main, int menuId) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        ExpandableListAdapter menu = drawer.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (((MenuDrawerItem) menu.getGroup(g)).getMenuID() == menuId) {
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
            }
        }
        app.waitFor(() -> true, 0);
    }

    /**
     * Fills in and submits the login form without waiting; callers wait for the outcome they
     * expect.
     */
    private void login(Activity auth, String email, String password) {
        ((TextView) auth.findViewById(R.id.username)).setText(email);
        ((TextView) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.login).performClick();
    }

    private boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing();
    }

    private void tapDialog(int which) {
        // AlertDialog's getButton returns a view even for a button the dialog does not use, so
        // isShown checks that the button really exists.
        View button = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
        assertTrue("no such button in the dialog", button.isShown());
        button.performClick();
        app.waitFor(() -> true, 0);
    }

    /** Picks the item of the action bar's navigation spinner, as the user does. */
    private void actionBar(MainNavigationActivity main, int item) {
        // Items are compared as Integer string ids, so the adapter must hold resource ids; when
        // several items match, the last one stays selected.
        Spinner spinner = (Spinner) main.getSupportActionBar().getCustomView().findViewById(R.id.actionbar_navigation);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (Integer.valueOf(item).equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        app.waitFor(() -> true, 0);
    }

    /** The menu ids of the drawer's top-level rows (menu_login or menu_my_account for the header). */
    private static List<Integer> drawerIds(MainNavigationActivity main) {
        // Only group rows are read here, not their children.
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        List<Integer> ids = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            ids.add(((MenuDrawerItem) adapter.getGroup(g)).getMenuID());
        }
        return ids;
    }

    /**
     * Lists each group's title followed by its children's titles, whether or not the group is
     * expanded.
     */
    private static List<String> drawerTitles(MainNavigationActivity main) {
        ExpandableListAdapter adapter = ((ExpandableListView) main.findViewById(R.id.menu_drawer)).getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            MenuDrawerItem group = (MenuDrawerItem) adapter.getGroup(g);
            titles.add(group.getTitle());
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                titles.add(((MenuDrawerItem) adapter.getChild(g, c)).getTitle());
            }
        }
        return titles;
    }
}
