/*
 * Drives the app's own-account pages end to end under Robolectric. Each test seeds or changes the
 * server's State, signs the client in and opens a page from the navigation drawer, then checks the
 * result both on screen and in State. The helpers share the MainNavigationActivity that signIn
 * keeps in main, so signIn has to run before any of them. page() is the fragment in the content
 * frame, and rows(), openItem, openForm, openCard and the field helpers all read through it.
 * Waiting is done by polling app.waitFor, with fixed 200 ms pauses wherever a dialog or a Loading
 * spinner has to appear first.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CircleImageView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.facebook.AccessToken;
import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.views.MainNavigationActivity;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import kankan.wheel.widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Year;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Model;
import standin.StandInServer;
import standin.State;

/**
 * The signed-in client's own pages, each run from the app's start against the
 * stand-in: signed in as the seed's client of Northside Studio, opened from the drawer.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * A new server is started for each test in start(); its port is used to build the photo URL
     * the app loads.
     */
    private StandInServer server;
    /**
     * The server's State: tests change it directly to seed data, and read it back to see what the
     * app saved.
     */
    private State state;
    private StandIn.App app;
    private MainNavigationActivity main;

    @Before
    public void start() {
        server = StandIn.start();
        state = server.state();
        app = new StandIn.App(false);
    }

    /**
     * Enters the app with the studio chosen, then signs in, and keeps the returned activity in
     * main, which every helper below needs.
     */
    private void signIn() {
        app.toMain("Northside Studio");
        main = app.signIn("alex.morgan@example.com", "Stand-in-2024");
    }

    /**
     * Looks up the signed-in user's client record at site 1001 on each call instead of holding it,
     * so assertions read it as the app's requests left it.
     */
    private Model.Client client() {
        return state.clientFor(1001, state.findUserByEmail("alex.morgan@example.com"));
    }

    @Test
    public void myAccountShowsTheClientAndLinksFacebook() {
        Model.User user = state.findUserByEmail("alex.morgan@example.com");
        // Points the profile photo at a web path on this test's own server port, so the image
        // loader fetches it from there.
        user.profileImageUrl = "http://localhost:" + server.port() + "/web/photos/alex.png";
        // Granted here: $20 of credit and a pass (the seed's visits stay unpaid).
        client().accountBalance = 20;
        // Service 1102 of site 1001 is the pass that later shows as the 10 Class Pass row.
        state.sell(client(), state.service(1001, "1102"), 1, LocalDateTime.now().minusDays(20));
        signIn();

        drawer("My account");
        List<String> rows = rows();
        // Rows are joined with the same " | " used between the texts within a row, so one expected
        // string can span more than one row.
        String all = String.join(" | ", rows);
        assertTrue(all, all.contains("Alex Morgan | 233 NW 9th Ave | Portland | 97209, OR"));
        assertTrue(all, all.contains("Account balance | $20.00 | Unpaid classes | Morning Flow"));
        assertTrue(all, all.contains("10 Class Pass"));
        // The photo: the user's image in place of the default one.
        CircleImageView photo = (CircleImageView) page().getView().findViewById(R.id.profile_pic);
        // (The image loader hands its answers over after a delay: the main looper's clock is moved on.)
        assertTrue(app.waitFor(() -> {
            // Each poll moves the paused main looper's clock on by 100 ms, so callbacks that were
            // posted with a delay get to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Passes once the photo's drawable no longer comes from the default staff_profile
            // resource, that is, once a loaded image has replaced it.
            return shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.staff_profile;
        }, StandIn.WAIT));

        try {
            // The Facebook SDK hands over the login of an account Facebook doesn't know: refused.
            linkFacebook("fb-token-unknown", "fb-unknown");
            // The refusal shows as an error dialog, and after OK the user's facebookId must still
            // be the seed's value.
            assertTrue(app.screen(), app.screen().contains("[dialog] Error"));
            dialogButton("OK");
            assertEquals("fb-100200300", user.facebookId);

            // A token for an id Facebook does know: the link succeeds, and the user record takes
            // that id.
            linkFacebook("fb-token-jordan", "fb-100200400");
            assertTrue(app.screen(), app.screen().contains("[dialog] Success"));
            assertEquals("fb-100200400", user.facebookId);
        } finally {
            // The SDK's token outlives the test in this JVM.
            AccessToken.setCurrentAccessToken(null);
        }
    }

    /**
     * Sets the SDK's current access token as if a Facebook login had just returned, taps the
     * page's Facebook button and confirms with Link. It then waits until a result dialog (any
     * dialog but Loading) is in front, and leaves it to the caller to check which one. The token
     * is built with the app's facebook_app_id resource, and its remaining arguments are null.
     */
    private void linkFacebook(String token, String facebookId) {
        AccessToken.setCurrentAccessToken(new AccessToken(token, main.getString(R.string.facebook_app_id), facebookId,
                null, null, null, null, null, null));
        main.findViewById(R.id.fragment_content).findViewById(R.id.fb_button).performClick();
        dialogButton("Link");
        // The wait's result isn't checked here, so a timeout shows up as the caller's screen
        // assertion failing.
        app.waitFor(() -> app.screen().contains("[dialog]") && !app.screen().contains("[dialog] Loading"), StandIn.WAIT);
    }

    /** The client leaves the app while My account loads: once it is back and loaded, no load is left waiting. */
    @Test
    public void myAccountLeftWhileLoadingLeavesNothingWaiting() {
        signIn();
        // This is app.drawer, not this class's drawer, so there is no waitForPage: the app goes to
        // the background before the page has been waited for.
        app.drawer("My account");
        app.background();
        // Once the app is back, the page must be My account, with its view and at least one row.
        assertTrue(app.waitFor(() -> page() instanceof ProfileMyAccountFragment && page().getView() != null && !rows().isEmpty(), StandIn.WAIT));
        // Then every live thread's stack is polled until no frame belongs to
        // ProfileMyAccountFragment. startsWith also matches its nested and anonymous classes,
        // whose names begin with the fragment's name followed by a dollar sign.
        assertTrue(app.waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(ProfileMyAccountFragment.class.getName()))), StandIn.WAIT));
    }

    @Test
    public void editMyInfoSavesTheStudiosFieldsAndRefusesAnEmptyRequiredOne() {
        // The studio asks for the referral and an emergency contact too.
        state.studioBySite(1001).requiredFields.addAll(List.of("ReferredBy", "EmergContact"));
        signIn();
        drawer("My account");
        openForm();
        // screen() gives the form's texts in order, joined by " | ", so each label sits next to
        // its value.
        String form = app.screen();
        assertTrue(form, form.contains("Home location | Northside Pearl | Address | 233 NW 9th Ave | City | Portland | State | Oregon"));
        assertTrue(form, form.contains("Referred by | Friend") && form.contains("Sam Morgan"));
        // The release text is a WebView inside the LiabilityRelease field; Robolectric's shadow
        // records the data last passed to loadDataWithBaseURL.
        WebView release = (WebView) descendant(field(CreateAccountFields.LiabilityRelease), WebView.class);
        assertTrue(shadowOf(release).getLastLoadDataWithBaseURL().data.contains("release Northside Studio from liability"));

        // A required field left empty: refused, nothing saved.
        type(CreateAccountFields.MobilePhone, "");
        // update() answers the confirmation prompt before anything is sent, and the server's
        // refusal then names the empty field.
        update();
        assertTrue(app.screen(), app.screen().contains("[dialog] Error") && app.screen().contains("Mobile phone"));
        dialogButton("OK");
        // The stored phone is unchanged after the refusal.
        assertEquals("5035550199", client().mobilePhone);

        type(CreateAccountFields.MobilePhone, "5035550100");
        type(CreateAccountFields.City, "Vancouver");
        // Another country: its provinces to choose from.
        choose(CreateAccountFields.Country, "Canada");
        // British Columbia only appears once the Canada choice has taken effect; choose waits for
        // the page after each selection.
        choose(CreateAccountFields.State, "British Columbia");
        choose(CreateAccountFields.ReferredBy, "Instagram");
        choose(CreateAccountFields.HomeLocation, "Northside Eastbank");
        update();
        assertTrue(app.screen(), app.screen().contains("[dialog] Success"));
        dialogButton("OK");
        // After OK the app returns to My account, and its edit button shows that page is in place
        // again.
        app.waitFor(() -> page() instanceof ProfileMyAccountFragment && page().getView().findViewById(R.id.profile_edit) != null, StandIn.WAIT);
        Model.Client client = client();
        // The fields are joined into one string so a failure shows all of them at once. The
        // province chosen by its name is stored as BC, and the home location chosen by name as id
        // 2.
        assertEquals("Vancouver 5035550100 BC Canada Instagram 2", client.city + " " + client.mobilePhone + " " + client.state
                + " " + client.country + " " + client.referredBy + " " + client.homeLocationId);
        // Back on My account, and in the form again.
        assertTrue(app.screen(), app.screen().contains("Vancouver"));
        openForm();
        form = app.screen();
        // The reopened form shows the saved choices by name.
        assertTrue(form, form.contains("Home location | Northside Eastbank") && form.contains("Vancouver | State | British Columbia | Country | Canada")
                && form.contains("Instagram"));
    }

    /** My account's edit button, then the form once it shows the studio's fields. */
    private void openForm() {
        // Waits until the field container has at least one child, because it is filled only after
        // the tap, and then until no Loading dialog is in front.
        page().getView().findViewById(R.id.profile_edit).performClick();
        app.waitFor(() -> page().getView() != null && page().getView().findViewById(R.id.field_container) != null
                && ((ViewGroup) page().getView().findViewById(R.id.field_container)).getChildCount() > 0, StandIn.WAIT);
        waitForPage();
    }

    private View field(CreateAccountFields field) {
        // Each field view in the container carries its CreateAccountFields constant as its tag, so
        // findViewWithTag finds it by that constant.
        return page().getView().findViewById(R.id.field_container).findViewWithTag(field);
    }

    /**
     * Sets the text of the first EditText inside that field's view; nothing is sent until
     * update().
     */
    private void type(CreateAccountFields field, String text) {
        ((EditText) descendant(field(field), EditText.class)).setText(text);
    }

    /**
     * Picks the spinner entry whose text equals name, then waits for the page, since a selection
     * can start a load that changes other fields. It fails with an AssertionError when no entry
     * matches.
     */
    private void choose(CreateAccountFields field, String name) {
        Spinner spinner = (Spinner) descendant(field(field), Spinner.class);
        for (int i = 0; i < spinner.getCount(); i++) {
            // String.valueOf compares the items by their toString text, so this works whatever
            // type the adapter holds.
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                waitForPage();
                return;
            }
        }
        throw new AssertionError("No " + name + " in " + field);
    }

    /**
     * Depth-first search in child order: returns the view itself when it has the type, else the
     * first match among its descendants, else null. A null view is neither an instance nor a
     * ViewGroup, so it gives null too.
     */
    private static View descendant(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = descendant(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Taps the form's update button and confirms. */
    private void update() {
        // The fixed 200 ms pause after the tap lets the confirmation dialog appear before its OK
        // is looked for.
        page().getView().findViewById(R.id.create_account).performClick();
        // The condition never holds, so waitFor runs its full 200 ms; it works as a plain pause.
        app.waitFor(() -> false, 200);
        dialogButton("OK");
        waitForPage();
    }

    @Test
    public void updateCardSavesItOnTheClientRecordAndRefusesABadNumber() {
        signIn();
        drawer("My account");
        openCard();
        assertTrue(app.screen(), app.screen().contains("Name on card: Alex Morgan Visa ending in 4242, expires 08/2030"));
        // With the expiry wheel starting on this year, moving it two items on must give this year
        // plus two.
        int year = Year.now().getValue() + 2;
        pickExpiry(2);
        assertTrue(app.screen(), app.screen().contains("/" + year));

        ((EditText) page().getView().findViewById(R.id.card_number)).setText("4111111111111112");
        page().getView().findViewById(R.id.update).performClick();
        waitForPage();
        assertTrue(app.screen(), app.screen().contains("The card number is not valid."));
        dialogButton("OK");
        assertEquals("4242", client().card.lastFour);

        ((EditText) page().getView().findViewById(R.id.card_number)).setText("5555555555554444");
        page().getView().findViewById(R.id.update).performClick();
        waitForPage();
        assertTrue(app.screen(), app.screen().contains("[dialog] Success"));
        dialogButton("OK");
        // The studio keeps the card's type and last four digits only.
        Model.Card card = client().card;
        assertEquals("MasterCard 4444 " + year + " Alex Morgan", card.cardType + " " + card.lastFour + " " + card.expYear
                + " " + card.cardHolder);
        // Waits until the app is back on My account before the card page is opened again.
        app.waitFor(() -> page() instanceof ProfileMyAccountFragment && page().getView().findViewById(R.id.profile_edit) != null, StandIn.WAIT);
        openCard();
        assertTrue(app.screen(), app.screen().contains("MasterCard ending in 4444, expires"));
    }

    /** My account's card button, then the card page once it shows the stored card. */
    private void openCard() {
        page().getView().findViewById(R.id.member_card_button).performClick();
        app.waitFor(() -> page() instanceof ProfileUpdateCCFragment, StandIn.WAIT);
        waitForPage();
    }

    /** The expiry picker, moved on by some years. */
    private void pickExpiry(int years) {
        // Opens the expiry dialog, pauses 200 ms for it to show, moves its year wheel by the given
        // number of items from where it stands, and confirms with OK.
        page().getView().findViewById(R.id.expiration_date).performClick();
        app.waitFor(() -> false, 200);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        WheelView year = (WheelView) picker.findViewById(R.id.year);
        year.setCurrentItem(year.getCurrentItem() + years);
        dialogButton("OK");
    }

    @Test
    public void myClassesAndMyWaitlistListTheClientsAndOpenTheClass() {
        // On the waitlist of the full class in two days.
        Model.ClassItem full = state.classesBetween(1001, state.day(2, "00:00"), state.day(3, "00:00")).stream()
                .filter(c -> c.schedule.id == 84).findFirst().get();
        state.addToWaitlist(client(), full);
        signIn();

        drawer("My classes");
        List<String> rows = rows();
        // Exactly one row: the seed's single coming booking. The waitlist entry doesn't count
        // among My classes.
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("Morning Flow | Maya Lindqvist"));
        openItem(0);
        assertTrue(page() instanceof ScheduleClassDetail);
        assertTrue(app.screen(), app.screen().contains("Morning Flow") && app.screen().contains("Cancel reservation"));

        drawer("My waitlist");
        rows = rows();
        assertEquals(rows.toString(), 1, rows.size());
        // Third place, behind the two entries already on that class's list.
        assertTrue(rows.toString(), rows.get(0).contains("Spin Express") && rows.get(0).contains("#3 on the waitlist"));
        openItem(0);
        assertTrue(page() instanceof ScheduleClassDetail);
        assertTrue(app.screen(), app.screen().contains("Spin Express") && app.screen().contains("Leave waitlist"));
    }

    @Test
    public void myAppointmentsListsTheClientsAndOpensOne() {
        int offset = 1;
        while (state.day(offset, "10:00").getDayOfWeek().getValue() > 5) offset++;
        // Books at 10:00 that day with an empty note, which is why the row shows 10:00 AM.
        state.bookAppointment(client(), 44, 33, 53, state.day(offset, "10:00"), "");
        signIn();

        drawer("My appointments");
        List<String> rows = rows();
        assertEquals(rows.toString(), 1, rows.size());
        assertTrue(rows.toString(), rows.get(0).contains("10:00 | AM | Personal Training 60 | Priya Raman"));
        openItem(0);
        assertTrue(page() instanceof ScheduleAppointmentDetailFragment);
        assertTrue(app.screen(), app.screen().contains("Personal Training 60") && app.screen().contains("Cancel appointment"));
    }

    @Test
    public void myAttendanceListsThePastVisits() {
        signIn();
        drawer("My attendance");
        // The two past visits of the seed, newest first; not the coming one.
        List<String> rows = rows();
        assertEquals(rows.toString(), 2, rows.size());
        // %td formats the day of the month as two digits, for example 05, the form the attendance
        // rows show.
        String day3 = String.format("%td", state.day(-3, "07:00"));
        String day7 = String.format("%td", state.day(-7, "07:00"));
        assertTrue(rows.toString(), rows.get(0).contains(day3 + " | 7:00 | AM | Morning Flow")
                && rows.get(1).contains(day7 + " | 7:00 | AM | Morning Flow"));
    }

    @Test
    public void myPurchasesListsWhatTheClientBought() {
        state.sell(client(), state.service(1001, "1102"), 1, LocalDateTime.now().minusDays(20));
        // This sale is an hour old, newer than the 20-day-old one, so it heads the list.
        state.sell(client(), state.service(1001, "1101"), 1, LocalDateTime.now().minusHours(1));
        signIn();
        drawer("My purchases");
        // Newest first.
        List<String> rows = rows();
        assertEquals(rows.toString(), 2, rows.size());
        assertTrue(rows.toString(), rows.get(0).startsWith("$20.00 | Single Class") && rows.get(1).startsWith("$170.00 | 10 Class Pass"));
    }

    @Test
    public void memberCardShowsTheClientsBarcodeOfTheStudiosType() {
        signIn();
        // The member card opens from the button inside the drawer view, not from a drawer entry.
        main.findViewById(R.id.menu_drawer).findViewById(R.id.member_card_button).performClick();
        app.waitFor(() -> page() instanceof ProfileMemberCardFragment, StandIn.WAIT);
        assertTrue(app.screen(), app.screen().contains("Northside Studio | Alex Morgan | Client ID: 100001"));
        ImageView barcode = (ImageView) page().getView().findViewById(R.id.member_card_barcode);
        Bitmap bitmap = ((BitmapDrawable) barcode.getDrawable()).getBitmap();
        // One int per pixel, filled row after row: getPixels with a stride equal to the width
        // packs the rows back to back.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            // ZXing turns the pixels into luminance, binarizes them and tries every format it
            // reads; a NotFoundException means it found no barcode at all.
            Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))));
            // The barcode must be Code 128 and encode the same client id the card prints.
            assertEquals("CODE_128 100001", read.getBarcodeFormat() + " " + read.getText());
        } catch (NotFoundException e) {
            throw new AssertionError("No barcode on the card", e);
        }
    }

    /** Taps the list's first row of an item (headers left out), and waits for the page it opens. */
    private void openItem(int index) {
        // The list fragment is kept so the wait below ends when another page takes its place.
        Fragment list = page();
        ListView view = (ListView) list.getView().findViewById(android.R.id.list);
        for (int i = 0; i < view.getCount(); i++) {
            // Null items are headers and are skipped, and index counts down over the real items
            // only. The post-decrement compares before subtracting, so openItem(1) on header, A,
            // header, B taps B.
            if (view.getItemAtPosition(i) != null && index-- == 0) {
                // performItemClick needs no row view; the position is the adapter position,
                // headers included.
                view.performItemClick(null, i, view.getItemIdAtPosition(i));
                app.waitFor(() -> page() != list, StandIn.WAIT);
                waitForPage();
                return;
            }
        }
        throw new AssertionError("No item " + index + " in " + rows());
    }

    // ---- helpers

    /** Taps the drawer entry of the title (a child of a group) and waits for its page. */
    private void drawer(String title) {
        // Only children of groups are searched. The group is expanded first because a collapsed
        // group's children have no flat list position to click.
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            for (int c = 0; c < adapter.getChildrenCount(g); c++) {
                if (title.equals(((MenuDrawerItem) adapter.getChild(g, c)).getTitle())) {
                    list.expandGroup(g);
                    // The group and child pair becomes a packed position and then the flat row the
                    // ListView clicks; the child index is passed as the item id.
                    list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    waitForPage();
                    return;
                }
            }
        }
        // The message includes the whole screen, so a failure shows which entries exist.
        throw new AssertionError("No drawer entry " + title + ":\n" + app.screen());
    }

    /** Waits until the shown page has loaded (no progress dialog in front). */
    private void waitForPage() {
        // The 200 ms pause gives a Loading dialog time to appear; without it, the second wait
        // could pass before loading had begun.
        app.waitFor(() -> false, 200);
        app.waitFor(() -> !app.screen().contains("[dialog] Loading"), StandIn.WAIT);
    }

    private Fragment page() {
        // The fragment in the content frame; drawer pages replace it, and so do detail pages
        // opened from a list.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The texts of each item row (not section headers) of the shown list page, also of rows scrolled out of view. */
    private List<String> rows() {
        // Only the page's android.R.id.list is read; a page without an adapter gives an empty
        // list.
        ListView list = (ListView) page().getView().findViewById(android.R.id.list);
        List<String> rows = new ArrayList<>();
        if (list.getAdapter() != null) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (list.getAdapter().getItem(i) == null) continue;
                List<String> texts = new ArrayList<>();
                // getView with a null convertView builds a new row view for each position, so rows
                // scrolled out of view are read as well.
                StandIn.App.visibleTexts(list.getAdapter().getView(i, null, list), texts);
                rows.add(String.join(" | ", texts));
            }
        }
        return rows;
    }

    /** Taps the button of that label in the dialog in front. */
    private void dialogButton(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Buttons are tried in positive, neutral, negative order, and contentEquals compares the
        // label with each button's CharSequence text. The 200 ms pause after the click lets the
        // dialog's action start.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            if (dialog.getButton(which) != null && label.contentEquals(dialog.getButton(which).getText())) {
                dialog.getButton(which).performClick();
                app.waitFor(() -> false, 200);
                return;
            }
        }
        throw new AssertionError("No " + label + " in:\n" + app.screen());
    }
}
