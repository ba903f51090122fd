/*
 * Drives the app with Robolectric against the state held by StandIn. Each test first changes that
 * State (studio settings, a client's balance, card approval), then opens the main screen through
 * StandIn.App and taps drawer items, list rows, buttons and dialog buttons. It checks both the
 * screen text and the sales and visits recorded in State. The private helpers find the current
 * content fragment, read list rows as Service objects and find dialogs through ShadowDialog. Each
 * step waits for the screen the previous step should reach, and waitForDialog comes before each
 * tapDialog, which clicks a button of the latest dialog.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrelor.data.services.MBAuth;
import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.Service;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.util.PropertiesUtils;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.MainNavigationActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kankan.wheel.widget.WheelView;
import standin.Model.Client;
import standin.Model.SaleItem;
import standin.State;

/**
 * The jobs run from the launcher against the stand-in: buy services (or the studio's web
 * shop), the shopping cart (no cost, account credit, promo code) and the card checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {

    private static final String EMAIL = "alex.morgan@example.com";
    private static final String PASSWORD = "Stand-in-2024";

    /**
     * Set anew before each test from StandIn.start(). Tests write to it to set up the server side
     * and read it back to check purchases and visits.
     */
    private State state;

    @Before
    public void startStandIn() {
        state = StandIn.start().state();
    }

    @Test
    public void buyServicesListsTheStudiosCategoriesInItsOrder() {
        // Both settings are written before StandIn.App is created, so the services screen is built
        // with them in force.
        state.studio("11").settings.addProperty("get_services_sort_order", "price_desc");
        // Group classes and personal training; the workshop pass is left out.
        state.studio("11").settings.addProperty("service_categories_ids_filter", "21,23");
        StandIn.App app = new StandIn.App(false);
        MainNavigationActivity main = app.toMain("Northside Studio");
        drawer(main, R.string.menu_buy_services);
        app.waitFor(() -> listed(main) != null, StandIn.WAIT);

        List<String> names = new ArrayList<>();
        for (Service service : listed(main)) {
            names.add(service.getName());
        }
        // The names are compared as an ordered list, so the test fails if a service is missing or
        // extra, and also if only the sequence differs.
        assertEquals(Arrays.asList("10 Class Pass", "Single Class", "Intro Class", "Personal Training Session"), names);
    }

    @Test
    public void buyServicesOpensTheWebShopWhenTheStudioSellsOnTheWeb() {
        state.studio("11").settings.addProperty("force_web_payments", 1);
        StandIn.App app = new StandIn.App(false);
        MainNavigationActivity main = app.toMain("Northside Studio");
        drawer(main, R.string.menu_buy_services);
        app.waitFor(() -> fragment(main) instanceof WebPaymentsFragment, StandIn.WAIT);

        // The expected URL is the fma.server property followed by the web payment path with
        // studioid=1001. Only the last URL loaded into the fragment's WebView is checked.
        assertEquals(PropertiesUtils.getStringProperty("fma.server") + "web/payment/?studioid=1001",
                shadowOf(((WebPaymentsFragment) fragment(main)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void cartChecksOutAtNoCostAndOnAccountCredit() {
        // The client is looked up at 1001 with id "100001"; the purchases and the balance asserted
        // later are read from this same object.
        Client alex = state.client(1001, "100001");
        // A balance of 20 is the credit the cart offers later. The final check expects 2 left
        // after an $18 charge (20 − 18 = 2).
        alex.accountBalance = 20;
        StandIn.App app = new StandIn.App(false);
        MainNavigationActivity main = app.toMain("Northside Studio");
        drawer(main, R.string.menu_buy_services);
        app.waitFor(() -> listed(main) != null, StandIn.WAIT);
        tapRow(app, main, "Intro Class");
        main.findViewById(R.id.buy_services_add_to_cart).performClick();
        app.waitFor(() -> fragment(main) instanceof ShoppingCartFragment, StandIn.WAIT);
        // The Intro Class alone totals $0.00, so the first checkout takes no payment.
        assertEquals("$0.00", text(main, R.id.shoppingcart_total));

        // Signed out, checking out asks for the sign-in first, then goes on with the sale.
        main.findViewById(R.id.checkout_button).performClick();
        Activity auth = app.waitForActivity(AuthenticationActivity.class, StandIn.WAIT);
        // The sign-in screen may open on either the sign-in form or the create-account form, so
        // the test waits until one of the two views exists.
        app.waitFor(() -> auth.findViewById(R.id.username) != null || auth.findViewById(R.id.create_account) != null, StandIn.WAIT);
        // With no username field, the create-account form is showing, and tapping login switches
        // to the sign-in form.
        if (auth.findViewById(R.id.username) == null) {
            auth.findViewById(R.id.login).performClick();
            app.waitFor(() -> auth.findViewById(R.id.username) != null, StandIn.WAIT);
        }
        ((TextView) auth.findViewById(R.id.username)).setText(EMAIL);
        ((TextView) auth.findViewById(R.id.password)).setText(PASSWORD);
        auth.findViewById(R.id.login).performClick();
        waitForDialog(app, main.getString(R.string.checkout_success));
        assertTrue(MBAuth.isLoggedIn());
        // Purchases are counted over the start day, from its midnight up to the next midnight; the
        // free sale makes one.
        assertEquals(1, state.purchasesOf(alex, state.startDay.atStartOfDay(), state.startDay.plusDays(1).atStartOfDay()).size());
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);

        // Back on the list the bought Intro Class is no longer chosen; the single class: the account
        // credit ($20) is offered.
        app.waitFor(() -> listed(main) != null, StandIn.WAIT);
        // Add to cart is disabled because nothing is chosen after the sale.
        assertFalse(main.findViewById(R.id.buy_services_add_to_cart).isEnabled());
        tapRow(app, main, "Single Class");
        main.findViewById(R.id.buy_services_add_to_cart).performClick();
        waitForDialog(app, main.getString(R.string.shoppingcart_account_balance_available_title));
        tapDialog(app, AlertDialog.BUTTON_POSITIVE);
        // The single class's subtotal is covered exactly: $20.00 of credit applied leaves a $0.00
        // total.
        assertEquals("-$20.00", text(main, R.id.shoppingcart_appliedcredit));
        assertEquals("$0.00", text(main, R.id.shoppingcart_total));

        ((TextView) main.findViewById(R.id.shoppingcart_promo_code)).setText("WINTER5");
        main.findViewById(R.id.apply_promo_button).performClick();
        waitForDialog(app, main.getString(R.string.shoppingcart_promo_code_not_found));
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        ((TextView) main.findViewById(R.id.shoppingcart_promo_code)).setText("SPRING10");
        main.findViewById(R.id.apply_promo_button).performClick();
        // The promo result is awaited through the subtotal changing to $18.00, not read straight
        // after the click.
        app.waitFor(() -> "$18.00".equals(text(main, R.id.shoppingcart_subtotal)), StandIn.WAIT);
        // The credit now applied follows the subtotal down to $18.00, so the total stays $0.00.
        assertEquals("-$18.00", text(main, R.id.shoppingcart_appliedcredit));

        main.findViewById(R.id.checkout_button).performClick();
        waitForDialog(app, main.getString(R.string.checkout_success));
        List<SaleItem> sales = state.purchasesOf(alex, state.startDay.atStartOfDay(), state.startDay.plusDays(1).atStartOfDay());
        // Two sales on the start day: the free Intro Class and the single class.
        assertEquals(2, sales.size());
        // The newest sale is taken as the last in the list.
        assertEquals("Single Class", sales.get(sales.size() - 1).description);
        assertEquals(18.0, sales.get(sales.size() - 1).amountPaid, 0.001);
        // Worked through: a balance of 20 minus the $18.00 of applied credit leaves 2.0.
        assertEquals(2.0, alex.accountBalance, 0.001);
    }

    @Test
    public void checkoutByCardReturnsToTheClass() {
        StandIn.App app = new StandIn.App(false);
        app.toMain("Harbour Studio");
        // signIn hands back the main screen to use from here on.
        MainNavigationActivity main = app.signIn(EMAIL, PASSWORD);
        // The first class of the schedule not yet started; Alex has no pass at Harbour, so it must be paid for.
        app.waitFor(() -> fragment(main) instanceof ScheduleClasses && ((ListFragment) fragment(main)).getListAdapter() != null
                && ((ListFragment) fragment(main)).getListAdapter().getCount() > 1, StandIn.WAIT);
        ListView classes = ((ListFragment) fragment(main)).getListView();
        int row = 0;
        // Skips section rows and classes in any state but AVAILABLE. If no row qualifies, getItem
        // runs past the adapter's end and the test stops there.
        while (!(classes.getAdapter().getItem(row) instanceof ClassData)
                || ((ClassData) classes.getAdapter().getItem(row)).getClassState() != ClassData.ClassRowState.AVAILABLE) {
            row++;
        }
        ClassData classData = (ClassData) classes.getAdapter().getItem(row);
        // Position and id are both passed as the row index.
        classes.performItemClick(null, row, row);
        // The detail screen counts as ready only once no dialog is showing over it.
        assertTrue(app.waitFor(() -> fragment(main) instanceof ScheduleClassDetail && !dialogShowing(), StandIn.WAIT));
        main.findViewById(R.id.class_button).performClick();
        app.waitFor(() -> listed(main) != null, StandIn.WAIT);
        tapRow(app, main, "Drop-in");
        main.findViewById(R.id.buy_services_add_to_cart).performClick();
        app.waitFor(() -> fragment(main) instanceof ShoppingCartFragment && !dialogShowing(), StandIn.WAIT);
        // The asserted total is this $1.25 tax plus $25.00.
        assertEquals("$1.25", text(main, R.id.shoppingcart_taxes));
        assertEquals("$26.25", text(main, R.id.shoppingcart_total));

        main.findViewById(R.id.checkout_button).performClick();
        app.waitFor(() -> fragment(main) instanceof CheckoutFragment && text(main, R.id.checkout_accepted_cards).length() > 0
                && !dialogShowing(), StandIn.WAIT);
        // The stored card is chosen by default.
        assertTrue(((CheckBox) main.findViewById(R.id.use_stored_cc)).isChecked());
        assertEquals("$26.25", text(main, R.id.grand_total));
        assertEquals(main.getString(R.string.checkout_cards_accepted, "Visa, MasterCard"), text(main, R.id.checkout_accepted_cards));

        // A new card: a number failing the Luhn check is refused on the phone.
        ((CheckBox) main.findViewById(R.id.use_stored_cc)).setChecked(false);
        ((TextView) main.findViewById(R.id.card_number)).setText("4111111111111112");
        main.findViewById(R.id.checkout).performClick();
        // The number is rejected before any payment is attempted, and an error dialog appears.
        waitForDialog(app, main.getString(R.string.checkout_cc_number_invalid));
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        // A good number and an expiry two years on: the billing stand-in declines it.
        ((TextView) main.findViewById(R.id.card_number)).setText("4111111111111111");
        // The expiry field opens a dialog with a year wheel; the test waits for that dialog before
        // setting the wheel.
        main.findViewById(R.id.expiration_date).performClick();
        app.waitFor(() -> dialogShowing(), StandIn.WAIT);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.year)).setCurrentItem(2);
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        main.findViewById(R.id.checkout).performClick();
        waitForDialog(app, "The card payment was declined.");
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        // The declined payment leaves no sale with siteId 1002 in State.
        assertTrue(state.sales.stream().noneMatch(s -> s.siteId == 1002));

        // The stored card, with card payments approved by this test.
        state.cardPaymentsApproved = true;
        ((CheckBox) main.findViewById(R.id.use_stored_cc)).setChecked(true);
        main.findViewById(R.id.checkout).performClick();
        waitForDialog(app, main.getString(R.string.checkout_success));
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        // Back on the class, which the app now books with the new pass.
        assertTrue(fragment(main) instanceof ScheduleClassDetail);
        // The registration dialog names the class picked from the schedule.
        waitForDialog(app, main.getString(R.string.dialog_now_you_registered_message, classData.getClassDescription().getName()));
        // A visit must exist for client "200001" on the id of the chosen class.
        assertTrue(state.visits.stream().anyMatch(v -> v.clientId.equals("200001") && v.classId == classData.getId().longValue()));
        tapDialog(app, AlertDialog.BUTTON_NEUTRAL);
        // The class's status is read again under a progress dialog; the user waits for it.
        assertTrue(app.waitFor(() -> !dialogOn(main), StandIn.WAIT));

        drawer(main, R.string.menu_my_purchases);
        // The purchases list is ready once the screen shows a "Drop-in | " row; its $26.25 matches
        // the amount charged.
        assertTrue(app.waitFor(() -> app.screen().contains("Drop-in | "), StandIn.WAIT));
        assertTrue(app.screen(), app.screen().contains("$26.25"));
    }

    private static Fragment fragment(MainNavigationActivity main) {
        // The fragment currently shown in the main content container, or null if none is there.
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_content);
    }

    /** The services of the buy services screen once they are listed, else null. */
    private static List<Service> listed(MainNavigationActivity main) {
        // Returning null until the fragment and its adapter both exist lets callers use
        // listed(main) != null as a wait condition.
        if (!(fragment(main) instanceof BuyServicesFragment) || ((ListFragment) fragment(main)).getListAdapter() == null) {
            return null;
        }
        List<Service> services = new ArrayList<>();
        ListView list = ((ListFragment) fragment(main)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows that aren't Service, such as section rows, are skipped.
            if (list.getAdapter().getItem(i) instanceof Service) {
                services.add((Service) list.getAdapter().getItem(i));
            }
        }
        return services;
    }

    private static void tapRow(StandIn.App app, MainNavigationActivity main, String name) {
        ListView list = ((ListFragment) fragment(main)).getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // The first row whose name matches is clicked; duplicates after it are never reached.
            if (item instanceof Service && name.equals(((Service) item).getName())) {
                list.performItemClick(null, i, i);
                app.waitFor(() -> true, 0);
                return;
            }
        }
        // The failure message includes the whole screen text for diagnosis.
        throw new AssertionError("No row " + name + "; now at:\n" + app.screen());
    }

    private static String text(MainNavigationActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private static boolean dialogShowing() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recently created dialog is checked; older dialogs still showing are
        // ignored.
        return dialog != null && dialog.isShowing();
    }

    /** Whether a dialog of that screen, of any age, is still showing. */
    private static boolean dialogOn(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // A dialog's context may be wrapped, so ContextWrapper base contexts are followed
            // until an Activity is reached or no wrapper remains.
            while (!(context instanceof Activity) && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            // An identity check; a dialog counts only if it is showing and its unwrapped context
            // is that activity.
            if (dialog.isShowing() && context == activity) {
                return true;
            }
        }
        return false;
    }

    private static void waitForDialog(StandIn.App app, String message) {
        // The condition needs both a showing dialog and the screen text with "[dialog]" and the
        // message, so a dialog with other text doesn't match.
        if (!app.waitFor(() -> dialogShowing() && app.screen().contains("[dialog]") && app.screen().contains(message), StandIn.WAIT)) {
            throw new AssertionError("No dialog \"" + message + "\"; now at:\n" + app.screen());
        }
    }

    private static void tapDialog(StandIn.App app, int which) {
        // The latest dialog must be showing and must be an AlertDialog, or the cast on the next
        // line fails.
        assertTrue("No dialog; now at:\n" + app.screen(), dialogShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        app.waitFor(() -> true, 0);
    }

    /** Taps the drawer's item (a section or a row of a group) of that menu id. */
    private static void drawer(MainNavigationActivity main, int menuId) {
        ExpandableListView drawer = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        ExpandableListAdapter menu = drawer.getExpandableListAdapter();
        // Groups are checked before their children, so a group and a child sharing the id resolve
        // to the group.
        for (int g = 0; g < menu.getGroupCount(); g++) {
            if (((MenuDrawerItem) menu.getGroup(g)).getMenuID() == menuId) {
                // The click needs the flat list position, converted from the packed group
                // position, not the group index.
                drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(g)), g);
                return;
            }
            for (int c = 0; c < menu.getChildrenCount(g); c++) {
                if (((MenuDrawerItem) menu.getChild(g, c)).getMenuID() == menuId) {
                    // The group is expanded first, because a child of a collapsed group has no
                    // flat position.
                    drawer.expandGroup(g);
                    drawer.performItemClick(null, drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), c);
                    return;
                }
            }
        }
        // Reached only when no group or child carries that menu id.
        throw new AssertionError("No drawer item " + main.getString(menuId));
    }
}
