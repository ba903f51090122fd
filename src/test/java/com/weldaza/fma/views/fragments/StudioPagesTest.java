/*
 * Robolectric tests that start the app from its first screen, move through the studio's navigation
 * drawer, and check the promo pages, the in-app browser, the contact page, the rewards flows and
 * the message list. Before each test, start() gets a fresh State from StandIn.start() and a new
 * StandIn.App, and registers one outside activity so that the app's view, dial, mail and share
 * intents resolve. Pages load asynchronously, so every check polls with app.waitFor. Several tests
 * then read State directly to confirm what the app sent. The private helpers at the end read and
 * tap the most recent dialog and report the URL the in-app browser loaded.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.SupportMapFragment;
import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Model;
import standin.State;

/**
 * The studio's own pages: promotions, contact, rewards, notifications and the in-app
 * browser, each run from the app's start against the stand-in, on a device with Play services and
 * with a dialer, mail app and web browser installed.
 */
@RunWith(RobolectricTestRunner.class)
public class StudioPagesTest {

    /**
     * Sign-in credentials for the rewards tests; EMAIL is also the address the join page is
     * expected to prefill.
     */
    private static final String EMAIL = "alex.morgan@example.com";
    private static final String PASSWORD = "Stand-in-2024";

    private StandIn.App app;
    /**
     * Read and changed directly by the tests: openRewardsToJoin clears its connections before the
     * app loads, and assertions check balances, join flags and read flags on it.
     */
    private State state;

    @Before
    public void start() {
        state = StandIn.start().state();
        app = new StandIn.App(false);
        // A single package-manager entry that answers every outward intent the tests trigger, so
        // links, calls, mail and shares find a handler instead of failing to resolve.
        ComponentName apps = new ComponentName("com.example.apps", "com.example.apps.Main");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {Intent.ACTION_VIEW, Intent.ACTION_DIAL, Intent.ACTION_SENDTO, Intent.ACTION_SEND}) {
            filter.addAction(action);
        }
        // Implicit intents started as activities match only filters that carry the default
        // category, so without it none of the outward intents would match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String scheme : new String[] {"http", "https", "tel", "mailto"}) {
            filter.addDataScheme(scheme);
        }
        // The activity is registered first so that the filter on the next line has an entry to
        // attach to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(apps);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(apps, filter);
    }

    /** The studio's promo group: its pages with their images; a tap opens the promo's link. */
    @Test
    public void promotionsShowTheGroupsPagesAndOpenTheirLinks() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        app.drawer("What's hot");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        // ViewPager builds pages lazily, so the wait covers both the adapter being set and the
        // titled page being built.
        assertTrue(app.waitFor(() -> pager.getAdapter() != null && StandIn.App.withText(pager, "Summer challenge") != null, StandIn.WAIT));
        assertEquals(3, pager.getAdapter().getCount());
        // The title's parent is the page row, which also holds the loading indicator and the
        // image.
        View page = (View) StandIn.App.withText(pager, "Summer challenge").getParent();
        // The image came from the stand-in: the loading indicator is gone.
        assertTrue(app.waitFor(() -> page.findViewById(R.id.loading).getVisibility() == View.GONE, StandIn.WAIT));

        page.findViewById(R.id.promo_image).performClick();
        assertEquals("https://northside.example/summer", browserUrl(main));
    }

    /**
     * The in-app browser loads the page of a link, with http:// added when the link has no
     * scheme, and opens it in the device's browser on request.
     */
    @Test
    public void browserLoadsTheLinkAndOpensItOutside() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        app.drawer("What's hot");
        ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
        assertTrue(app.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3, StandIn.WAIT));
        // Index 2 is the third promo; selecting it makes the pager build that page so its title
        // can be found.
        pager.setCurrentItem(2);
        assertTrue(app.waitFor(() -> StandIn.App.withText(pager, "Open house") != null, StandIn.WAIT));
        ((View) StandIn.App.withText(pager, "Open house").getParent()).findViewById(R.id.promo_image).performClick();
        assertEquals("http://northside.example/open-house", browserUrl(main));

        assertTrue(main.findViewById(R.id.schedule_share).isShown());
        main.findViewById(R.id.schedule_share).performClick();
        // The wait's result is not asserted; if nothing went outside, get(0) fails instead.
        app.waitFor(() -> !app.outside.isEmpty(), StandIn.WAIT);
        Intent outside = app.outside.get(0);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("http://northside.example/open-house", outside.getDataString());
    }

    /** The address, hours, phone, e-mail and links as intents, and the map. */
    @Test
    public void contactShowsTheStudioWithItsMapAndActions() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        app.drawer("Contact");
        // The call entry showing is taken as the sign that the contact page has loaded; the screen
        // text is captured once afterwards.
        assertTrue(app.waitFor(() -> app.screen().contains("Call (503) 555-0142"), StandIn.WAIT));
        String screen = app.screen();
        for (String text : new String[] {"410 NW Glisan St Portland, OR 97209", "MON | 6:00 - 21:00", "SUN | Closed",
                "Street parking on Glisan; showers on site.", "Email us", "Visit our website", "Class etiquette"}) {
            assertTrue(text + " in\n" + screen, screen.contains(text));
        }
        // The map is a child fragment of ContactFragment, placed in its mapContainer.
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ContactFragment
                && f.getChildFragmentManager().findFragmentById(R.id.mapContainer) instanceof SupportMapFragment));

        View contact = main.findViewById(android.R.id.list);
        String[][] actions = {{"Call (503) 555-0142", "tel:(503) 555-0142"}, {"Email us", "mailto:hello@northside.example"},
                {"Class etiquette", "https://northside.example/etiquette"}};
        for (String[] action : actions) {
            StandIn.App.withText(contact, action[0]).performClick();
            app.waitFor(() -> true, 0);
            // Each contact action goes out wrapped in a chooser, so the intent actually chosen is
            // read from EXTRA_INTENT of the latest outside intent.
            Intent chosen = app.outside.get(app.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(action[1], chosen.getDataString());
        }
    }

    /**
     * Rewards: the balance and perks, redeeming points for a voucher after the confirmation
     * (a perk costing more than the balance is refused), and the vouchers with their barcodes.
     */
    @Test
    public void rewardsRedeemPointsForAVoucherShownWithItsBarcode() {
        app.toMain("Northside Studio");
        MainNavigationActivity main = app.signIn(EMAIL, PASSWORD);
        app.drawer("Perkville");
        assertTrue(app.waitFor(() -> app.screen().contains("You have enough points to redeem a perk!"), StandIn.WAIT));
        // The summary row shows the client's name, e-mail and a balance of 350 points.
        assertTrue(app.screen(), app.screen().contains("Alex Morgan | alex.morgan@example.com | 350"));
        main.findViewById(R.id.earning).performClick();
        assertTrue(app.waitFor(() -> app.screen().contains("Attend a class"), StandIn.WAIT));
        // Back leaves the list of ways to earn points and returns to the rewards page that holds
        // the redeem button.
        main.onBackPressed();
        assertTrue(app.waitFor(() -> main.findViewById(R.id.redeem) != null, StandIn.WAIT));

        main.findViewById(R.id.redeem).performClick();
        assertTrue(app.waitFor(() -> main.findViewById(R.id.pkv_redeem_points) != null, StandIn.WAIT));
        // This perk costs more than the 350-point balance, so the confirmation shows the
        // not-enough message.
        redeem(main, "One month unlimited");
        assertEquals(main.getString(R.string.pkv_voucher_message_not_enough), dialogText(R.id.message));
        // Confirming anyway brings a refusal, which appears in the screen text as an error dialog
        // whose line reads "[dialog] title | message"; the neutral button then dismisses it.
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> app.screen().contains("[dialog] " + main.getString(R.string.dialog_error_title) + " | " + main.getString(R.string.pkv_voucher_message_not_enough)), StandIn.WAIT));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);

        redeem(main, "Free class");
        // A remaining balance of 50 from 350 means this perk costs 300 points; the final assertion
        // checks that State holds the same 50.
        assertEquals("50 pts", dialogText(R.id.pkv_redeem_remaining_balance));
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.waitFor(() -> app.screen().contains(main.getString(R.string.pkv_voucher_created)), StandIn.WAIT));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(app.screen(), app.waitFor(() -> main.findViewById(R.id.voucher_barcode) != null, StandIn.WAIT));
        List<String> vouchers = new ArrayList<>();
        // Collects the visible texts of the current content fragment, so only the voucher page is
        // searched.
        StandIn.App.visibleTexts(main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView(), vouchers);
        assertTrue(vouchers.toString(), vouchers.contains("Free class") && vouchers.contains("PKV-7F3K2"));
        assertTrue(((ImageView) main.findViewById(R.id.voucher_barcode)).getDrawable() != null);
        assertEquals(50, state.perkville.get(0).connections.get(0).balance);
    }

    /** Rewards for a client who has not joined: joining, then inviting friends. */
    @Test
    public void rewardsJoinThenInviteFriends() {
        MainNavigationActivity main = openRewardsToJoin();
        assertEquals(EMAIL, ((TextView) main.findViewById(R.id.email)).getText().toString());
        main.findViewById(R.id.send_email).performClick();
        assertTrue(app.waitFor(() -> app.screen().contains(main.getString(R.string.pkv_subscription_success)), StandIn.WAIT));
        tapDialog(DialogInterface.BUTTON_NEUTRAL);
        // Joining marks the client's first rewards connection as active in State.
        assertTrue(state.perkville.get(0).connections.get(0).active);

        app.drawer("Perkville");
        assertTrue(app.waitFor(() -> main.findViewById(R.id.refer_friends) != null && main.findViewById(R.id.refer_friends).isShown(), StandIn.WAIT));
        main.findViewById(R.id.refer_friends).performClick();
        assertTrue(app.waitFor(() -> main.findViewById(R.id.pkv_invite) != null, StandIn.WAIT));
        String screen = app.screen();
        // Once joined, the invite page lists ways to earn points but not perks to redeem.
        assertTrue(screen, screen.contains("Attend a class") && screen.contains("Refer a friend") && !screen.contains("Free class"));
        main.findViewById(R.id.pkv_invite).performClick();
        assertTrue(app.waitFor(() -> !app.outside.isEmpty(), StandIn.WAIT));
        assertEquals(Intent.ACTION_SEND, app.outside.get(0).getAction());
        assertEquals("Alex invites you to join Northside Studio! https://northside.example",
                app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The client backs out of the app before the join's reply: the join stands, and the reply finds no page. */
    @Test
    public void rewardsJoinOutlivesThePage() {
        MainNavigationActivity main = openRewardsToJoin();
        main.findViewById(R.id.send_email).performClick();
        // Leaves the app while the join request is still in flight.
        app.backOut();
        assertTrue(app.waitFor(() -> !state.perkville.get(0).connections.isEmpty(), StandIn.WAIT));
        // A 500 ms pause lets the late reply arrive with no page left; the test fails if handling
        // that reply throws.
        app.waitFor(() -> false, 500);
        assertTrue(state.perkville.get(0).connections.get(0).active);
    }

    /** The studio's messages for this device (registered for push on the studio choice); a tap marks one read. */
    @Test
    public void notificationsListTheStudiosMessagesAndMarkThemRead() {
        MainNavigationActivity main = app.toMain("Northside Studio");
        // Messages are fetched for this device, so the wait first ensures push registration has
        // produced an id.
        assertTrue(app.waitFor(() -> !GCMHelper.getRegistrationId(main).isEmpty(), StandIn.WAIT));
        app.drawer("Notifications");
        assertTrue(app.waitFor(() -> app.screen().contains("Morning Flow moves to Studio B next Monday."), StandIn.WAIT));
        assertTrue(app.screen().contains("New: Handstand Basics Series starts this Saturday."));
        // A message not addressed to this device must not appear in the list.
        assertFalse(app.screen().contains("Holiday hours"));

        ListView list = (ListView) main.getSupportFragmentManager().findFragmentById(R.id.fragment_content).getView()
                .findViewById(android.R.id.list);
        // Position 1 is the second row; only that message should become read, while the first
        // stays unread.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Model.Message second = state.studios.get(0).messages.get(1);
        assertTrue(app.waitFor(() -> second.read, StandIn.WAIT));
        assertFalse(state.studios.get(0).messages.get(0).read);
    }

    /** A client who has not joined signs in and opens the rewards: the page to join. */
    private MainNavigationActivity openRewardsToJoin() {
        // With no connection, the signed-in client counts as not joined, so the rewards page
        // offers to join.
        state.perkville.get(0).connections.clear();
        app.toMain("Northside Studio");
        MainNavigationActivity main = app.signIn(EMAIL, PASSWORD);
        app.drawer("Perkville");
        assertTrue(app.waitFor(() -> main.findViewById(R.id.send_email) != null, StandIn.WAIT));
        return main;
    }

    /** Picks the perk in the redeem list and taps Redeem points: the confirmation shows. */
    private void redeem(MainNavigationActivity main, String perk) {
        ListView list = (ListView) ((View) main.findViewById(R.id.pkv_redeem_points).getParent()).findViewById(android.R.id.list);
        // Every item whose title matches is clicked; getView with no recycled view builds a fresh
        // row to pass as the clicked view.
        for (int i = 0; i < list.getCount(); i++) {
            if (perk.equals(((Perk) list.getItemAtPosition(i)).getTitle())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
            }
        }
        main.findViewById(R.id.pkv_redeem_points).performClick();
        // Waits until the latest dialog is showing and contains the perk title view.
        assertTrue(app.waitFor(() -> dialogText(R.id.pkv_redeem_title) != null, StandIn.WAIT));
        assertEquals(perk, dialogText(R.id.pkv_redeem_title));
    }

    /** The URL the in-app browser page on the main screen loaded. */
    private String browserUrl(MainNavigationActivity main) {
        assertTrue(app.waitFor(() -> main.findViewById(R.id.webview) != null, StandIn.WAIT));
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * Returns null when there is no dialog, the dialog is not showing, or it lacks the view, so
     * callers can poll on it.
     */
    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView text = dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
        return text == null ? null : String.valueOf(text.getText());
    }

    private void tapDialog(int button) {
        // An AlertDialog hides buttons it has no text for, so asserting VISIBLE checks that this
        // dialog really offers the button before tapping it.
        View shown = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button);
        assertEquals(View.VISIBLE, shown.getVisibility());
        shown.performClick();
        app.waitFor(() -> true, 0);
    }
}
