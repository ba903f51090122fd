/*
 * Drives the schedule, booking, appointment and workshop screens end to end under Robolectric,
 * against a new server for each test, and checks each outcome both on screen and in the server's
 * State. Each test enters the app with app.toMain, keeps the activity in main and signs in. The
 * helpers then find the front screen with top(), pick list rows by predicate, tap views, dialog
 * buttons and drawer entries, and poll app.waitFor until an expected text shows. A DeviceCalendar
 * content provider, registered under the system calendar authority, receives the events the app
 * adds, so reminders can be counted. Order matters: a dialog must be in front before dialogButton
 * is called, and openRow waits until the next screen has replaced the list.
 */
package com.weldaza.fma.views.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.StandIn;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.MenuDrawerItem;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.DateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import kankan.wheel.widget.WheelView;
import standin.Model;
import standin.State;

/**
 * The jobs, each run from the launcher against the stand-in: the class schedule and a
 * class's detail, booking, calendar, share, check-in, cancel and waitlist; the booking pre-check;
 * booking several classes at once; appointments; workshops; and unpaid bookings leading to the
 * studio's passes.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * The user most tests sign in as.
     */
    private static final String ALEX = "alex.morgan@example.com";

    private State state;
    /**
     * JUnit creates a new instance for each test method, so each test gets a new App.
     */
    private final StandIn.App app = new StandIn.App(false);
    private MainNavigationActivity main;
    /**
     * Set up again for each test; its events list is what the reminder assertions count.
     */
    private DeviceCalendar calendar;

    @Before
    public void start() {
        // Each test starts a new server and keeps only its State.
        state = StandIn.start().state();
        // com.android.calendar is the authority of Android's calendar provider, so the app's
        // calendar queries and inserts reach this class.
        calendar = Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
    }

    @Test
    public void classScheduleDetailBookCalendarShareCheckInCancelAndWaitlist() {
        // Service 1102 is sold to client 100001 first, so signing up books the class instead of
        // leading to the passes, as in the last test.
        state.sell(state.client(1001, "100001"), state.service(1001, "1102"), 1, LocalDateTime.now());
        main = app.toMain("Northside Studio");
        app.signIn(ALEX, "Stand-in-2024");
        // The schedule header shows the day in the default locale's full date format, which
        // format() reproduces.
        waitText(format(LocalDate.now()));
        tap(R.id.schedule_next_day);
        waitText(format(LocalDate.now().plusDays(1)));
        // A past day picked in the calendar starts the list on today.
        tap(R.id.schedule_date);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // CalendarView counts months from 0, hence the minus one; for example, a March date is
        // passed as month 2.
        calendar()
                .updateDate(yesterday.getYear(), yesterday.getMonthValue() - 1, yesterday.getDayOfMonth());
        dialogButton("OK");
        waitText(format(LocalDate.now()));

        // A class starting in a few minutes: its teacher, share, sign up and a reminder.
        LocalDateTime soon = state.classes.stream().filter(c -> c.schedule.id == 88).findFirst().get().start;
        openClass("Stretch Break", soon);
        tap(R.id.instructor_pic);
        waitText("Cycling and strength coach.");
        back();
        tap(R.id.schedule_share);
        // app.outside holds the intents the app sent out; the first is the share, and its text
        // names the class.
        assertTrue(app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT).contains("Stretch Break"));
        waitText("Sign up");
        long tapped = System.currentTimeMillis();
        tap(R.id.class_button);
        waitText("You are now registered for Stretch Break.");
        // The studio's required fields are all in long before the 10 s that the booking waits at most.
        assertTrue(System.currentTimeMillis() - tapped < 10000);
        // The visit object in State; its signedIn flag is checked after check-in.
        Model.Visit visit = visit("100001", "Stretch Break");
        assertNotNull(visit);
        dialogButton("Add reminder");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Waits until the reminder's insert has reached the provider.
        assertTrue(app.waitFor(() -> calendar.events.size() == 1, StandIn.WAIT));
        assertEquals("Stretch Break", calendar.events.get(0).getAsString("title"));
        waitText("Cancel reservation");

        // Back on the list, once it has reloaded with the visit, the class shows it, and the client checks in.
        back();
        // Requiring visits on the row is what tells the reloaded list from the earlier one, whose
        // row had none.
        openRow(row -> row instanceof ClassData && ((ClassData) row).getClassDescription().getName().equals("Stretch Break")
                && !((ClassData) row).getVisits().isEmpty());
        waitText("Check me in");
        tap(R.id.book_multiple);
        // The check-in box is on screen, and the same visit object in State is now marked as
        // signed in.
        assertTrue(app.waitFor(() -> main.findViewById(R.id.checkInBox).isShown(), StandIn.WAIT));
        assertTrue(visit.signedIn);

        // Tomorrow's booked class is cancelled; a "Cancel" answer first keeps it.
        back();
        openClass("Morning Flow", LocalDate.now().plusDays(1));
        waitText("Cancel reservation");
        tap(R.id.class_button);
        dialogButton("Cancel");
        // The "Cancel" answer leaves tomorrow's visit in State.
        assertNotNull(visit("100001", "Morning Flow", LocalDate.now().plusDays(1)));
        tap(R.id.class_button);
        dialogButton("OK");
        waitText("Your reservation for Morning Flow has been cancelled.");
        // The OK answer cancels it, and the visit is gone.
        assertNull(visit("100001", "Morning Flow", LocalDate.now().plusDays(1)));

        // The full class: a place on its waitlist, after the two taken, then leaving it.
        back();
        // The exact start, two days ahead at 12:15, picks the full class.
        openClass("Spin Express", LocalDate.now().plusDays(2).atTime(12, 15));
        waitText("Join waitlist");
        tap(R.id.class_button);
        waitText("You have been added to the waitlist of Spin Express.");
        Model.WaitlistEntry entry = state.waitlist.get(0);
        // Positions count from 1, so 3 means behind the two entries already taken.
        assertEquals(3, state.position(entry));
        dialogButton("OK");
        waitText("Leave waitlist");
        tap(R.id.class_button);
        dialogButton("OK");
        waitText("You have been removed from the waitlist of Spin Express.");
        // Leaving the waitlist empties State's waitlist.
        assertTrue(state.waitlist.isEmpty());
    }

    /** A studio that hides the spaces count calls a class with spaces left nothing, not full, on its recurring booking. */
    @Test
    public void hiddenSpacesCountLeavesAClassWithSpaceUnlabelled() {
        // Setting spaces_available to 0 in the studio's settings.
        state.studio("11").settings.addProperty("spaces_available", 0);
        main = app.toMain("Northside Studio");
        app.signIn(ALEX, "Stand-in-2024");
        openClass("Morning Flow", LocalDate.now().plusDays(2));
        waitText("Book recurring classes");
        tap(R.id.book_multiple);
        assertTrue(app.waitFor(() -> top() instanceof ScheduleClassSignupFragment && !app.screen().contains("[dialog]"), StandIn.WAIT));
        // The label holds only the class length, with no spaces text.
        assertEquals("60 min", ((TextView) top().getView().findViewById(R.id.classLengthSpacesLeft)).getText().toString());
    }

    @Test
    public void bookingPreCheckSendsTheUserToVerifyThenToTheProfileThenToTheCard() {
        // A studio and user whose account starts unverified and whose profile lacks the mobile
        // phone the studio requires.
        main = app.toMain("Harbour Studio");
        app.signIn("riley.park@example.com", "Riley-2024");
        openClass("Harbour HIIT", null);
        waitText("Sign up");
        tap(R.id.class_button);
        waitText("Your account is not verified yet.");
        dialogButton("Resend activation email");
        waitText("We sent a new activation email to riley.park@example.com.");
        // The newest mail in State is addressed to this user.
        assertEquals("riley.park@example.com", state.mails.get(state.mails.size() - 1).to);
        dialogButton("OK");

        // Verified by the e-mail's link: the studio wants a mobile phone, which the profile lacks.
        state.findUserByEmail("riley.park@example.com").verified = true;
        tap(R.id.class_button);
        waitText("Please fill in all the required fields of your profile.");
        dialogButton("Proceed");
        assertTrue(app.waitFor(() -> top() instanceof ProfileUpdateMyInfoFragment, StandIn.WAIT));
        // Waits until the phone field's EditText exists; phoneField and editText both return null
        // until the form's fields are there.
        assertTrue(app.waitFor(() -> editText(phoneField()) != null, StandIn.WAIT));
        editText(phoneField()).setText("6045550190");
        // The update tap is followed by OK on the confirmation prompt.
        tap(R.id.create_account);
        dialogButton("OK");
        waitText("Your account has been updated.");
        // Client 200002 at site 1002 now holds the phone.
        assertEquals("6045550190", state.client(1002, "200002").mobilePhone);
        dialogButton("OK");

        // The studio also wants a card on file.
        assertTrue(app.waitFor(() -> top() instanceof ScheduleClassDetail, StandIn.WAIT));
        tap(R.id.class_button);
        waitText("Please add your billing information before you continue.");
        dialogButton("Proceed");
        // The card requirement leads to the card page.
        assertTrue(app.waitFor(() -> top() instanceof ProfileUpdateCCFragment, StandIn.WAIT));
    }

    @Test
    public void bookSeveralClassesAtOnceWithTheirSummary() {
        state.sell(state.client(1001, "100001"), state.service(1001, "1102"), 1, LocalDateTime.now());
        main = app.toMain("Northside Studio");
        app.signIn(ALEX, "Stand-in-2024");
        LocalDate first = LocalDate.now().plusDays(2);
        // The class of first + 14 days was booked at the desk.
        state.book(state.client(1001, "100001"), state.classesBetween(1001, first.plusDays(14).atStartOfDay(),
                first.plusDays(15).atStartOfDay()).stream().filter(c -> c.schedule.id == 81).findFirst().get());
        openClass("Morning Flow", first);
        waitText("Book recurring classes");
        tap(R.id.book_multiple);
        assertTrue(app.waitFor(() -> top() instanceof ScheduleClassSignupFragment && !app.screen().contains("[dialog]"), StandIn.WAIT));
        ListView rows = (ListView) main.findViewById(R.id.class_reservation_list);

        // Every 2 weeks, on the class's weekday and the next one, up to first + 15 days.
        tapRow(rows, 0);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.wheel2)).setCurrentItem(1);
        dialogButton("OK");
        tapRow(rows, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, first.plusDays(1).getDayOfWeek().getValue() % 7, 0);
        dialogButton("OK");
        // A start before the class is refused.
        tapRow(rows, 2);
        LocalDate before = first.minusDays(1);
        calendar()
                .updateDate(before.getYear(), before.getMonthValue() - 1, before.getDayOfMonth());
        dialogButton("OK");
        // The refusal text comes from the app's own string resource.
        waitText(main.getString(R.string.class_signup_date_start_before_class));
        dialogButton("OK");
        tapRow(rows, 3);
        // The range ends on first plus 15, the day after the second fortnight's class, so both
        // days of that week fall inside it.
        LocalDate last = first.plusDays(15);
        calendar()
                .updateDate(last.getYear(), last.getMonthValue() - 1, last.getDayOfMonth());
        dialogButton("OK");
        waitText("Every 2 weeks");
        // Row 4 counts the classes: first, first plus 1, first plus 14 and first plus 15 make 4.
        assertEquals("4", ((ReservationCellInfo) rows.getAdapter().getItem(4)).getText());

        tap(R.id.class_reservation_recurring);
        waitText("Booking summary");
        String summary = app.screen();
        // With limit -1, split keeps trailing empty parts, so the number of pieces minus one
        // counts every "Booked", three here. The fourth class, booked earlier, shows as already
        // booked.
        assertEquals(3, summary.split("Booked", -1).length - 1);
        assertTrue(summary, summary.contains("Client is already booked at this time"));
        // Each newly booked day has a visit; day 14 already had the earlier booking.
        for (int days : new int[] {0, 1, 15}) {
            assertNotNull(visit("100001", "Morning Flow", first.plusDays(days)));
        }
        dialogButton("Add to calendar");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Three events, one for each newly booked class.
        assertTrue(app.waitFor(() -> calendar.events.size() == 3, StandIn.WAIT));
    }

    @Test
    public void appointmentTimeAndNotesBookedThenCancelled() {
        // Selling service 1104 to client 100003 lets the appointment book.
        state.sell(state.client(1001, "100003"), state.service(1001, "1104"), 1, LocalDateTime.now());
        main = app.toMain("Northside Studio");
        app.signIn("jamie.chen@example.com", "Jamie-2024");
        drawer("Personal Training");
        openRow(row -> row instanceof SessionType
                && "Personal Training 60".equals(((SessionType) row).getName()));
        // The first slot on a day after today.
        openRow(row -> row instanceof ScheduleItem
                && local(((ScheduleItem) row).getStartDateTime()).toLocalDate().isAfter(LocalDate.now()));
        waitText("Priya Raman");
        ListView rows = (ListView) main.findViewById(android.R.id.list);
        // Row 1 opens a time wheel; setting its third item gives the 11:00 start asserted below.
        tapRow(rows, 1);
        ((WheelView) ShadowDialog.getLatestDialog().findViewById(R.id.simple_wheel)).setCurrentItem(2);
        dialogButton("OK");
        tapRow(rows, 3);
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_edit_text)).setText("Left knee is sore");
        dialogButton("OK");
        tap(R.id.appointment_button);
        waitText("Your appointment for Personal Training 60 is booked.");
        // The only appointment so far.
        Model.Appointment booked = state.appointments.get(0);
        assertEquals(33, booked.staffId);
        assertEquals("Left knee is sore", booked.notes);
        assertEquals(11, booked.start.getHour());
        dialogButton("Close");

        // Another one booked at the desk. From My appointments the first is cancelled; the
        // second, cancelled at the desk meanwhile, can't be.
        Model.Appointment other = state.bookAppointment(state.client(1001, "100003"), 44, 33, 0,
                booked.start.withHour(14), null);
        drawer("My appointments");
        openRow(row -> row instanceof Visit
                && local(((Visit) row).getStartDateTime()).equals(booked.start));
        tap(R.id.appointment_button);
        dialogButton("OK");
        waitText("Your appointment has been cancelled.");
        assertEquals("Cancelled", booked.status);
        dialogButton("OK");
        openRow(row -> row instanceof Visit
                && local(((Visit) row).getStartDateTime()).equals(other.start));
        // Cancelled in State after the page has opened, so the app's own cancel request for it
        // fails.
        state.cancelAppointment(other, false);
        tap(R.id.appointment_button);
        dialogButton("OK");
        waitText("The request for your Personal Training 60 appointment could not be completed.");
    }

    @Test
    public void workshopEnrolledWithCalendarAndShare() {
        // Selling service 1103 lets the workshop enrolment go through.
        state.sell(state.client(1001, "100003"), state.service(1001, "1103"), 1, LocalDateTime.now());
        main = app.toMain("Northside Studio");
        app.signIn("jamie.chen@example.com", "Jamie-2024");
        drawer("Weekend Workshops");
        openRow(row -> row instanceof ClassSchedule);
        waitText("Book workshop");
        tap(R.id.schedule_share);
        assertTrue(app.outside.get(0).getStringExtra(Intent.EXTRA_TEXT).contains("Handstand Basics Series"));
        tap(R.id.class_button);
        waitText("You are booked for Handstand Basics Series.");
        // Every session of schedule 85 in the next 60 days, after removeIf drops the rest; each
        // must hold a visit.
        List<Model.ClassItem> sessions = state.classesBetween(1001, LocalDateTime.now(), LocalDateTime.now().plusDays(60));
        sessions.removeIf(c -> c.schedule.id != 85);
        for (Model.ClassItem session : sessions) {
            assertNotNull(visit("100003", "Handstand Basics Series", session.start.toLocalDate()));
        }
        dialogButton("Add reminder");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // One calendar event for each session.
        assertTrue(app.waitFor(() -> calendar.events.size() == sessions.size(), StandIn.WAIT));

        // Enrolling again is refused.
        openRow(row -> row instanceof ClassSchedule);
        tap(R.id.class_button);
        // The same workshop again: the app's already-booked string resource is shown.
        waitText(main.getString(R.string.class_error_client_already_booked));
    }

    @Test
    public void unpaidClassAppointmentAndWorkshopLeadToThePasses() {
        // A user without a pass: each booking attempt opens the passes page.
        main = app.toMain("Northside Studio");
        app.signIn("taylor.brooks@example.com", "Taylor-2024");
        openClass("Evening Yin", null);
        waitText("Sign up");
        tap(R.id.class_button);
        // buyServices returns the argument the passes page was opened with, here the class meant
        // to be booked.
        assertEquals("Evening Yin", ((ClassData) buyServices(BuyServicesFragment.ARG_CLASS)).getClassDescription().getName());

        drawer("Personal Training");
        openRow(row -> row instanceof SessionType
                && "Personal Training 60".equals(((SessionType) row).getName()));
        openRow(row -> row instanceof ScheduleItem
                && local(((ScheduleItem) row).getStartDateTime()).toLocalDate().isAfter(LocalDate.now()));
        tap(R.id.appointment_button);
        Appointment appointment = (Appointment) buyServices(BuyServicesFragment.ARG_APPOINTMENT);
        assertEquals("Personal Training 60", appointment.getSessionType().getName());

        drawer("Weekend Workshops");
        openRow(row -> row instanceof ClassSchedule);
        tap(R.id.class_button);
        ClassSchedule workshop = (ClassSchedule) buyServices(BuyServicesFragment.ARG_ENROLLMENT);
        // The workshop argument carries schedule id 85.
        assertEquals(85, workshop.getId().intValue());
        // Nothing has been booked yet.
        assertTrue(state.appointments.isEmpty());
        assertNull(visit("100004", "Handstand Basics Series"));

        // With the passes bought, the checkout opens each to book it straight away: booked once,
        // and not again when the user leaves the app and comes back.
        state.sell(state.client(1001, "100004"), state.service(1001, "1104"), 1, LocalDateTime.now());
        state.sell(state.client(1001, "100004"), state.service(1001, "1103"), 1, LocalDateTime.now());
        // Each detail fragment from NavigationActivityHelper is pushed onto a stack popped back to
        // its root, and books as soon as it opens.
        for (Fragment booking : new Fragment[] {NavigationActivityHelper.getAppointmentDetailFragment(appointment),
                NavigationActivityHelper.getEnrollmentDetailFragment(workshop)}) {
            // The expected text is picked by fragment type.
            String booked = booking instanceof ScheduleEnrollmentDetail ? "You are booked for Handstand Basics Series."
                    : "Your appointment for Personal Training 60 is booked.";
            main.popFragmentStackToRoot();
            main.addFragmentToStack(booking);
            waitText(booked);
            // After a trip to the background, none of a second appointment, the passes page or the
            // already-booked error may show for the whole wait; assertFalse holds only if waitFor
            // times out.
            app.background();
            assertFalse(app.screen(), app.waitFor(() -> state.appointments.size() > 1 || top() instanceof BuyServicesFragment
                    || app.screen().contains(main.getString(R.string.class_error_client_already_booked)), StandIn.WAIT));
        }
    }

    /** Waits for the studio's passes to show, opened for what the user meant to book; returns that. */
    private Object buyServices(String argument) {
        // Waits until the passes page is in front with a non-empty list.
        assertTrue(app.screen(), app.waitFor(() -> top() instanceof BuyServicesFragment
                && ((ListFragment) top()).getListAdapter() != null && !((ListFragment) top()).getListAdapter().isEmpty(), StandIn.WAIT));
        // Returns the Serializable argument the page was opened with.
        return top().getArguments().getSerializable(argument);
    }

    private View phoneField() {
        View fields = main.findViewById(R.id.field_container);
        // Returns null while the form's field container isn't there yet.
        return fields == null ? null : fields.findViewWithTag(CreateAccountViewDomain.CreateAccountFields.MobilePhone);
    }

    /** The month calendar of the date dialog in front, in the dialog's custom view frame. */
    private static CalendarView calendar() {
        // The dialog's custom frame holds the CalendarView as its first child.
        return (CalendarView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    private static EditText editText(View view) {
        // A null view gives null through the cast; otherwise this is a depth-first search for the
        // first EditText.
        if (view == null || view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = editText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- driving the app

    private Fragment top() {
        // Takes the last visible fragment in the manager's list as the one in front; null entries
        // are skipped.
        Fragment last = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.isVisible()) {
                last = fragment;
            }
        }
        return last;
    }

    private void waitText(String text) {
        // Fails with the whole screen in the message.
        if (!app.waitFor(() -> app.screen().contains(text), StandIn.WAIT)) {
            throw new AssertionError("No \"" + text + "\" on\n" + app.screen());
        }
    }

    private void tap(int viewId) {
        View view = main.findViewById(viewId);
        // A missing or hidden view fails here with the screen text, not with a
        // NullPointerException.
        assertTrue(app.screen(), view != null && view.isShown());
        view.performClick();
        // The condition already holds and no time is given, so waitFor returns after its first
        // check.
        app.waitFor(() -> true, 0);
    }

    private void back() {
        main.onBackPressed();
        app.waitFor(() -> true, 0);
    }

    /** Taps the button of that label on the dialog in front. */
    private void dialogButton(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Tried in positive, negative, neutral order, and hidden buttons are skipped, so a label
        // on a button that isn't shown is never tapped.
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.isShown() && label.contentEquals(button.getText())) {
                button.performClick();
                app.waitFor(() -> true, 0);
                return;
            }
        }
        throw new AssertionError("No button " + label + " on\n" + app.screen());
    }

    private void tapRow(ListView rows, int position) {
        // The position also serves as the item id.
        rows.performItemClick(null, position, position);
        app.waitFor(() -> true, 0);
    }

    /** Taps the drawer entry of that title (a group, or a child of a group). */
    private void drawer(String title) {
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.menu_drawer);
        ExpandableListAdapter menu = list.getExpandableListAdapter();
        for (int g = 0; g < menu.getGroupCount(); g++) {
            // c = -1 stands for the group itself and 0 upward for its children, so groups and
            // children are searched in one loop.
            for (int c = -1; c < menu.getChildrenCount(g); c++) {
                MenuDrawerItem item = (MenuDrawerItem) (c < 0 ? menu.getGroup(g) : menu.getChild(g, c));
                if (title.equals(item.getTitle())) {
                    list.expandGroup(g);
                    // A group entry gets a group packed position and a child a child one; either
                    // is turned into the flat row to click.
                    long position = c < 0 ? ExpandableListView.getPackedPositionForGroup(g)
                            : ExpandableListView.getPackedPositionForChild(g, c);
                    list.performItemClick(null, list.getFlatListPosition(position), 0);
                    app.waitFor(() -> true, 0);
                    return;
                }
            }
        }
        throw new AssertionError("No drawer entry " + title + " on\n" + app.screen());
    }

    /** Waits for the list of the screen in front to hold a row that the test accepts, and taps it. */
    private void openRow(Predicate<Object> test) {
        // A one-element array, because the lambda can't assign a local; it carries the found index
        // out.
        int[] found = {-1};
        boolean shown = app.waitFor(() -> {
            // Not ready while the front screen isn't a list fragment with a view.
            if (!(top() instanceof ListFragment) || top().getView() == null) {
                return false;
            }
            ListAdapter rows = ((ListFragment) top()).getListView().getAdapter();
            // Null items are skipped, and the first accepted row wins.
            for (int i = 0; rows != null && i < rows.getCount(); i++) {
                if (rows.getItem(i) != null && test.test(rows.getItem(i))) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, StandIn.WAIT);
        assertTrue("No such row on\n" + app.screen(), shown);
        Fragment list = top();
        ((ListFragment) list).getListView().performItemClick(null, found[0], found[0]);
        // Waits until another screen is in front.
        assertTrue(app.waitFor(() -> top() != list, StandIn.WAIT));
    }

    /** Taps the list row of the class of that name, at that day (or time), or the next one an hour away. */
    private void openClass(String name, Object when) {
        // The row must be a ClassData with that name. A null when takes the first start more than
        // an hour from now, a LocalDateTime that exact start, and a LocalDate any start on that
        // day.
        openRow(row -> {
            if (!(row instanceof ClassData) || !((ClassData) row).getClassDescription().getName().equals(name)) {
                return false;
            }
            LocalDateTime start = local(((ClassData) row).getStartDateTime());
            return when == null ? start.isAfter(LocalDateTime.now().plusHours(1))
                    : when.equals(start) || when.equals(start.toLocalDate());
        });
    }

    private static LocalDateTime local(Date date) {
        // Converts the app's Date to local time in the default zone, so it can be compared with
        // State's LocalDateTime values.
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static String format(LocalDate day) {
        // The default locale's FULL date format, applied at the start of that day.
        return DateFormat.getDateInstance(DateFormat.FULL).format(Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant()));
    }

    // ---- the stand-in's state

    private Model.Visit visit(String clientId, String name) {
        return visit(clientId, name, null);
    }

    /** The client's visit of that name (on that day), or null. */
    private Model.Visit visit(String clientId, String name, LocalDate day) {
        // Reads the visits while holding the state object's lock, so the read doesn't interleave
        // with other code that locks it.
        synchronized (state) {
            // A null day matches any day, and findFirst returns the first match in list order.
            return state.visits.stream().filter(v -> v.clientId.equals(clientId) && name.equals(v.name)
                    && (day == null || v.start.toLocalDate().equals(day))).findFirst().orElse(null);
        }
    }

    /** The device's calendar app: one calendar, and the events the app adds to it. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The inserted values are kept in a CopyOnWriteArrayList, so the test thread can read
         * sizes and entries while inserts add to it.
         */
        final List<ContentValues> events = new CopyOnWriteArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Every query gets these two columns, but only calendar paths get the single row, with
            // id 1.
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "calendar_displayName"});
            if (uri.getPath().startsWith("/calendars")) {
                cursor.addRow(new Object[] {1, "Personal"});
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The id appended is the new list size, so the first event gets 1.
            events.add(values);
            return Uri.withAppendedPath(uri, String.valueOf(events.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Nothing is deleted or updated; 0 rows are reported.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
