/*
 * Shows a class and lets the user book it on a recurring schedule. A five-row list shows how
 * often, which weekdays, the start date, the end date and the resulting count, and tapping a row
 * opens a picker dialog chosen by its position. Picker listeners write into shared fields
 * (everyKindValue, everyAmountValue, daysOfWeekArray and its flags, startDate, endDate), rewrite
 * their row and recompute the count through BookingClassesViewDomain.getRecurringDates. The
 * booking button sends the same dates to the view domain, and its result callbacks close the
 * progress dialog and show the outcome. On resume the domain is rebuilt, then either the class
 * schedule loads or, after a successful verification result, the booking click is replayed.
 */
package com.weldaza.fma.views.fragments;

import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.util.StringUtil;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.CalendarFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.EveryMonthWeekWheelDialogFragment;
import com.weldaza.fma.views.fragments.dialogs.MultipleStringItemsFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.RecurringClassesFragmentDialog;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.FavoriteClass;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kankan.wheel.widget.WheelView;

/**
 * Serves as both the row click listener for the reservation list and the result listener for the
 * view domain, which is why onResume passes itself to BookingClassesViewDomain twice.
 */
public class ScheduleClassSignupFragment extends FMAFragment implements android.widget.AdapterView.OnItemClickListener, BookingClassesViewDomain.BookingClassesDomainListener {
    /**
     * Dialog IDs equal the list row positions they open: onItemClick passes the tapped position
     * straight to getDialogFragment, so row 0 opens the repeat picker, row 1 the weekdays and rows
     * 2 and 3 the date pickers.
     */
    protected static final int EVERY_DIALOG_ID = 0;
    protected static final int DAYS_OF_WEEK_DIALOG_ID = 1;
    protected static final int STARTDATE_DIALOG_ID = 2;
    protected static final int ENDDATE_DIALOG_ID = 3;

    /**
     * Abbreviated weekday such as "Tue", used for the default single weekday entry.
     */
    private final SimpleDateFormat formatterDOW = new SimpleDateFormat(DATE_FORMAT_DOW, Locale.getDefault());
    /**
     * Full weekday with month and day such as "Tuesday Mar/5", shown in parentheses on the start
     * and end rows.
     */
    private final SimpleDateFormat formatterDOWTime = new SimpleDateFormat(DATE_FORMAT_DOW_TIME, Locale.getDefault());

    /**
     * Arguments key for the serialized ClassData; onCreate reads it without a check, so the
     * fragment must be created with it.
     */
    public static final String ARG_CLASS = "ScheduleClassSignupFragment.ARG_CLASS";

    public static final String DATE_FORMAT_DOW_TIME = "EEEE MMM/d";
    public static final String DATE_FORMAT_DOW = "EEE";

    private ClassData mClassData;
    private ClassHeaderWithStaffHelper classHeader;
    private Button classRecurringReservationButton;
    private ListView recurringReservationListView;
    /**
     * Weekday names and their selection flags, kept index-aligned; they start as the class's own
     * weekday only and are replaced with the schedule's weekdays once it loads.
     */
    private String[] daysOfWeekArray;
    private boolean[] daysOfWeekSelectionArray;

    /**
     * Current repeat unit and amount, taken from the first entries of the every_types and
     * every_amount arrays until the wheel dialog changes them.
     */
    private String everyKindValue;
    private String everyAmountValue;
    /**
     * Reservation range; both ends start at the class start time, and changeEndDate keeps endDate
     * on or after startDate.
     */
    private Date   startDate;
    private Date   endDate;

    private DialogHelper dialogHelper;

    private CredentialsManager mCredentialsManager;
    private BookingClassesViewDomain mBookingClassesViewDomain;

    /**
     * Five rows indexed 0 to 4 (repeat, weekdays, start, end, count); every listener updates its
     * row by these fixed indexes.
     */
    private ArrayList<ReservationCellInfo> reservationList;
    private ReservationArrayAdapter listAdapter;

    // dialog stuff
    private int              datePickerIndex;
    /**
     * The repeat and weekday dialogs are created once and reused, while the start and end date
     * dialogs are rebuilt on each open so they show the current dates.
     */
    private DialogFragment   everyMonthWeekDialog;
    private DialogFragment   daysOfWeekDialog;
    private DialogFragment   startDateDialog;
    private DialogFragment   endDateDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mClassData = (ClassData) getArguments().getSerializable(ARG_CLASS);
        dialogHelper = new DialogHelper(getActivity());
        mCredentialsManager = getFMAApplication().getCredentialsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_schedule_class_signup,
                container, false);

        classHeader = new ClassHeaderWithStaffHelper(this, v);

        View classDetailBackground = v
                .findViewById(R.id.classDetailBackground);
        // Tints the detail background with the theme colour at 80% alpha.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(
                ContextCompat.getColor(getContext(), R.color.classDetailTextBackground), 0.8f)));

        classRecurringReservationButton = (Button) v
                .findViewById(R.id.class_reservation_recurring);
        recurringReservationListView = (ListView) v
                .findViewById(R.id.class_reservation_list);

        // Both range ends start at the class start time and must be set before
        // updateRecurringReservationInfo, which formats them into rows 2 and 3.
        startDate = new Date(mClassData.getStartDateTime().getTime());
        endDate = new Date(mClassData.getStartDateTime().getTime());

        updateRecurringReservationInfo();

        classRecurringReservationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Books using whatever the picker listeners have stored; onResume also replays
                // this click after verification.
                signUpToRecurringClass(mClassData.getId(), mClassData.getClassDescription().getId());
            }
        });

        FMAButtonHelper.setButtonBackgroundColor(classRecurringReservationButton,
                getResources().getColor(R.color.successAction));

        updateClassData();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The view domain is rebuilt on every resume and paused in onPause, so it exists only
        // while the fragment is resumed; the schedule load and the booking button both depend on
        // it.
        mBookingClassesViewDomain = new BookingClassesViewDomain(this,
                getFMAApplication().getCredentialsManager(), this);

        MainNavigationActivity activity = (MainNavigationActivity)getActivity();

        // The result is cleared to 0 before the click is replayed, so a later resume loads the
        // schedule instead of booking again.
        if (activity.getFragmentResult() == MainNavigationActivity.FRAGMENT_SUCCESS) {
            activity.setFragmentResult(0);
            // repeat the action that triggered user verification
            classRecurringReservationButton.performClick();
        } else {
            // trigger the loading of the class schedule
            asyncGetClassSchedule();
        }
    }

    /**
     * Resets all five rows to defaults: one weekday (the class's own, selected), the first repeat
     * amount and unit, both dates at class start and a count of 1; a reservation_items entry
     * beyond index 4 would show "Error".
     */
    private void updateRecurringReservationInfo() {

        Resources res = getResources();
        // Each of these arrays needs at least one entry, since index 0 becomes the default.
        String[] everyTypeItems = res.getStringArray(R.array.every_types);
        String[] everyAmountItems = res.getStringArray(R.array.every_amount);

        daysOfWeekArray = new String[1];
        daysOfWeekSelectionArray = new boolean[1];

        daysOfWeekArray[0] = formatterDOW.format(mClassData.getStartDateTime());
        daysOfWeekSelectionArray[0] = true;
        everyAmountValue = everyAmountItems[0];
        everyKindValue = everyTypeItems[0];

        reservationList = new ArrayList<ReservationCellInfo>();

        String[] reservationItems = getResources().getStringArray(R.array.reservation_items);

        for (int i = 0; i < reservationItems.length; i++) {
            ReservationCellInfo info = new ReservationCellInfo();
            info.setTitle(reservationItems[i]);
            String text = "";
            switch (i) {
            case 0: // make reservation
                text = getString(R.string.reservation_weeks_row, everyAmountItems[0], everyTypeItems[0]);
                break;
            case 1: // days of the week
                text = daysOfWeekArray[0];
                break;
            case 2: // start date/time
                text = String.format("(%s)", formatterDOWTime.format(startDate));
                break;
            case 3: // end date/time
                text = String.format("(%s)", formatterDOWTime.format(endDate));
                break;
            case 4: // no. of reservations
                // A fixed starting count; updateAmountOfReservations replaces it the first time
                // any picker value changes.
                text = "1";
                break;
            default:
                text = "Error";
            }
            info.setText(text);
            reservationList.add(info);
        }
        listAdapter = new ReservationArrayAdapter(getActivity(), reservationList);
        recurringReservationListView.setAdapter(listAdapter);
        recurringReservationListView.setOnItemClickListener(this);
    }

    private void updateClassData(){
        GymSettings gymSettings = CredentialsManager.getInstance(getActivity()).getGymInfo().getSettings();
        LocationMBOSettings mboSettings = CredentialsManager.getInstance(getActivity()).getMBOSettings();
        // With no MBO settings, showSubsInRed falls back to false.
        boolean showSubsInRed = (mboSettings != null) ? mboSettings.getSubsInRed() : false;
        classHeader.setupWithClassData(mClassData, gymSettings, showSubsInRed);
    }

    /**
     * Returns the dialog for a tapped row, or null for row 4 or any other position, in which case
     * onItemClick shows nothing. Building a date dialog also records in datePickerIndex which date
     * it edits, so mDateSetListener applies a pick to the most recently built date dialog.
     */
    protected DialogFragment getDialogFragment(int which) {
        DialogFragment df = null;

        switch (which) {
        case EVERY_DIALOG_ID:
            if (everyMonthWeekDialog == null) {
                everyMonthWeekDialog = EveryMonthWeekWheelDialogFragment.newInstance(
                    R.string.class_signup_make_this_reservation_every,
                    everyMonthWeekValueChangeListener
                );
            }

            df = everyMonthWeekDialog;
            break;
        case DAYS_OF_WEEK_DIALOG_ID:
            // Built with the weekday arrays that are current at first open, then reused on later
            // opens.
            if (daysOfWeekDialog == null) {
                daysOfWeekDialog = MultipleStringItemsFragmentDialog.newInstance(
                    R.string.class_signup_select_day,
                    daysOfWeekArray,
                    daysOfWeekSelectionArray,
                    daysOfWeekDialogListener
                );
            }

            df = daysOfWeekDialog;
            break;
        case STARTDATE_DIALOG_ID:
            // Seeds the picker with startDate's year, zero-based month and day of month.
            Calendar cal = new GregorianCalendar();
            cal.setTime(startDate);
            int mYear = cal.get(Calendar.YEAR);
            int mMonth = cal.get(Calendar.MONTH);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);

            startDateDialog = CalendarFragmentDialog.newInstance(
                mDateSetListener,
                mYear,
                mMonth,
                mDay
            );
            datePickerIndex = STARTDATE_DIALOG_ID;
            df = startDateDialog;
            break;
        case ENDDATE_DIALOG_ID:
            cal = new GregorianCalendar();
            cal.setTime(endDate);
            mYear = cal.get(Calendar.YEAR);
            mMonth = cal.get(Calendar.MONTH);
            mDay = cal.get(Calendar.DAY_OF_MONTH);

            endDateDialog = CalendarFragmentDialog.newInstance(
                mDateSetListener,
                mYear,
                mMonth,
                mDay
            );

            datePickerIndex = ENDDATE_DIALOG_ID;
            df = endDateDialog;
            break;
        }

        return df;
    }

    /**
     * Stores the chosen amount and unit, rewrites row 0 and recomputes the count row;
     * notifyDataSetChanged then redraws both.
     */
    private EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener
        everyMonthWeekValueChangeListener = new EveryMonthWeekWheelDialogFragment.OnEveryMonthWeekValueWheelChangedListener() {

        @Override
        public void onSingleValueChanged(WheelView wheel, String kind, String value) {
            everyAmountValue = value;
            everyKindValue = kind;
            String text = getString(R.string.reservation_weeks_row, everyAmountValue, everyKindValue);

            ReservationCellInfo info = reservationList.get(0);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    };

    private MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener
        daysOfWeekDialogListener = new MultipleStringItemsFragmentDialog.OnMultipleStringItemsFragmentDialogListener() {

        @Override
        public void onPositiveClickFragmentDialog(String[] dialogItemsStrings, boolean[] selected) {

            String[] tempStrings = new String[dialogItemsStrings.length];
            int index = 0;
            for (int i = 0; i < dialogItemsStrings.length; i++) {
                if (selected[i]) {
                    tempStrings[index] = dialogItemsStrings[i];
                    index++;
                }
            }

            String[] selectedStrings = new String[index];
            // keep only the selected entries
            for (int i = 0; i < selectedStrings.length; i++) {
                selectedStrings[i] = tempStrings[i];
            }

            // Only the flags are replaced; daysOfWeekArray stays as it is, so the flags keep the
            // index order of the items the dialog was built with.
            daysOfWeekSelectionArray = selected;

            ReservationCellInfo info = reservationList.get(1);
            info.setText(StringUtil.join(selectedStrings, " - "));
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Routes a picked date by datePickerIndex; GregorianCalendar takes the same zero-based month
     * that getDialogFragment read from Calendar.MONTH.
     */
    private CalendarDatePickerDialog.OnDateSetListener mDateSetListener = new CalendarDatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(CalendarView datePicker, int year, int monthOfYear, int dayOfMonth) {
            if (datePickerIndex == STARTDATE_DIALOG_ID) {
                changeStartDate(dayOfMonth, monthOfYear, year);
            } else if (datePickerIndex == ENDDATE_DIALOG_ID) {
                changeEndDate(dayOfMonth, monthOfYear, year);
            }
        }
    };

    private void changeStartDate(int day, int month, int year) {

        Calendar selectedDateCalendar = new GregorianCalendar(year, month, day);

        Date selectedDate = selectedDateCalendar.getTime();

        // A start before the class start time brings up an error dialog and leaves startDate and
        // row 2 unchanged.
        if (selectedDate.compareTo(mClassData.getStartDateTime()) < 0) {
            ApplicationException ex = new ApplicationException(
                getString(R.string.class_signup_date_start_before_class)
            );
            dialogHelper.showErrorDialog(ex);
        } else {
            startDate = selectedDate;

            // If the new start passes the end, the end moves to the same day. For example, start
            // Mar 10 with end Mar 5 calls changeEndDate with day 10, which passes because
            // startDate is already Mar 10, and row 3 is rewritten before row 2.
            if (startDate.after(endDate)) {
                changeEndDate(day, month, year);
            }

            String text = String.format("(%s)", formatterDOWTime.format(startDate));

            ReservationCellInfo info = reservationList.get(2);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Applies a picked end date. It is checked against startDate.
     */
    private void changeEndDate(int day, int month, int year) {
        Date selectedDate = new GregorianCalendar(year, month, day).getTime();

        // Equal dates pass, so a one-day range is allowed; when a date is rejected, endDate and
        // row 3 stay as they were.
        if (selectedDate.compareTo(startDate) < 0) {
            ApplicationException ex =
                new ApplicationException(getString(R.string.class_signup_date_end_before_start));
            dialogHelper.showErrorDialog(ex);
        } else {
            endDate = selectedDate;

            String text = String.format("(%s)", formatterDOWTime.format(endDate));

            ReservationCellInfo info = reservationList.get(3);
            info.setText(text);
            updateAmountOfReservations();
            listAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Recomputes the count row from the current picker fields; it does not redraw, so each caller
     * calls notifyDataSetChanged afterwards.
     */
    private void updateAmountOfReservations() {
        List<Date> selectedDates = BookingClassesViewDomain.getRecurringDates(daysOfWeekArray,
                everyAmountValue, daysOfWeekSelectionArray, everyKindValue, mClassData, startDate,
                endDate
        );
        ReservationCellInfo info = reservationList.get(4);
        info.setText(String.valueOf(selectedDates.size()));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the domain being created in onResume.
        mBookingClassesViewDomain.onPause();
    }

    /**
     * Opens the modal progress dialog and requests classes for the computed dates; the dialog
     * stays up until a domain callback such as bookClassesFinished or bookingFinishedWithErrors
     * hides it.
     */
    protected void signUpToRecurringClass(Integer classId, Integer classDescriptionId) {

        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);

        List<Date> selectedDates = BookingClassesViewDomain.getRecurringDates(daysOfWeekArray,
                everyAmountValue, daysOfWeekSelectionArray, everyKindValue, mClassData, startDate,
                endDate
        );

        mBookingClassesViewDomain.asyncGetClassesWithDescriptionId(getFMAApplication().getCredentialsManager(), selectedDates, startDate, endDate,
                classDescriptionId);

    }

    protected void asyncGetClassSchedule() {

        // trigger the loading of the class schedule
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        // On success the result arrives in retrieveClassScheduleSuccess, which hides the progress
        // dialog.
        mBookingClassesViewDomain.getClassSchedule(mClassData);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        DialogFragment df = getDialogFragment(position);
        if (df != null) {
            DialogHelper.showFragmentDialog(getActivity(), df);
        }
    }

    /**
     * Starts the share intent for the current class; it is called from the share button of the
     * booking summary.
     */
    private void shareButtonClick() {
        getActivity().startActivity(
                ShareIntentHelper.createShareClassIntent(getActivity(), mCredentialsManager,
                        mClassData));
    }

    private void showNotVerifiedDialog() {
        // Only the positive button resends the activation link; either outcome closes the progress
        // dialog before showing the success message with the address or the error.
        dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    dialogHelper.showModalProgressDialog();
                    mBookingClassesViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {
                        @Override
                        public void activationLinkSent(String email) {
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showResendActivationLinkSuccess(email);
                        }

                        @Override
                        public void activationLinkFinishedWithError(Exception exception) {
                            dialogHelper.hideModalProgressDialog();
                            dialogHelper.showErrorDialog(exception);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void bookingFinishedWithErrors(Exception exception) {
        // Volley network errors get the generic connection dialog; any other exception is passed
        // to the error dialog.
        if (exception instanceof VolleyError) {
            // something went wrong, prompt the user...
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showConnectionErrorDialog();
        } else {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showErrorDialog(exception);
        }
    }

    @Override
    public void userHasMissingRequiredFields() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingRequiredFieldsDialog();
    }

    @Override
    public void userHasMissingBillingInfo() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingBillingInformationDialog();
    }

    /**
     * Waitlist and class-data errors all show the connection dialog whatever the exception is.
     */
    @Override
    public void retrieveClientWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response) {
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * No-op on this screen.
     */
    @Override
    public void retrieveClassDataFinished(FavoriteClass[] response) {

    }

    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void removeFromWaitlistFinished() {
    }

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {
    }

    @Override
    public void removeClientFromClassFinished(boolean lateCancel) {
    }

    /**
     * Logs the booking result to Flurry, updates the local class on success, then shows a summary
     * of the returned classes whether or not the booking succeeded.
     */
    @Override
    public void bookClassesFinished(Integer[] classIds, boolean isWaitList, AddClientsToClassesResponse response) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> flurryParameters = getFMAApplication().getFlurryParameters();
        flurryParameters.put("clientID", String.valueOf(MBAuth.getUser().getId()));
        flurryParameters.put("classIDs", TextUtils.join(",", classIds));
        flurryParameters.put("isWaitList", String.valueOf(false));
        flurryParameters.put("API response Status", response.getStatus());

        // The copy is sorted here and is captured by the summary dialog's listener below.
        final ArrayList<ClassData> classes = new ArrayList<ClassData>( response.getClasses() );

        if (response.isSuccess()) {

            // register the geofence
            Intent registerIntent = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
            getActivity().sendBroadcast(registerIntent);

            // sort classes by date
            Collections.sort(classes, GetClassesResponse.getClassDataComparatorByDate());

            // After sorting, index 0 is the earliest class; a successful response must hold at
            // least one class, or get(0) throws.
            ClassData classData = classes.get(0);

            // "enroll"
            mClassData.setIsEnrolled(true);

            // get a Visit object in place so we know which one to cancel if the user cancels
            Visit classVisit = new Visit();
            classVisit.setClassID(classData.getId());

            // The Visit uses the first client of that earliest class.
            classVisit.setClient( classData.getClients().get(0) );

            // the name comes from the parent class description
            classVisit.setName( mClassData.getClassDescription().getName() );

            classVisit.setStartDateTime(classData.getStartDateTime());
            classVisit.setEndDateTime(classData.getEndDateTime());
            List<Visit> visits = new ArrayList<Visit>();
            visits.add(classVisit);
            mClassData.setVisits(visits);

            // The booked count rises only when the class tracks capacity.
            if (mClassData.hasCapacityInfo()) {
                mClassData.setTotalBooked(mClassData.getTotalBooked() + 1);
            }
        } else {
            flurryParameters.put("ErrorMessage", response.getMergedErrorMessages());
        }

        DialogFragment df = RecurringClassesFragmentDialog.newInstance( R.string.booking_summary,
            classes, new DialogInterface.OnClickListener() {

                public void onClick(final DialogInterface dialog, int which) {

                    // The positive button adds to the calendar only the classes that have no
                    // merged messages and leaves once that dialog is answered; any other button
                    // leaves at once.
                    switch (which){
                        case DialogInterface.BUTTON_POSITIVE:
                            //Yes button clicked

                            //Prepare list of classes we can add to the calendar (even with errors we could have some successes)

                            ArrayList<ClassData> validClasses = new ArrayList<ClassData>();

                            for ( ClassData classData : classes ) {
                                // A null or empty message list marks a class that booked without
                                // errors.
                                if (classData.getMergedMessages() == null || classData.getMergedMessages().size() == 0) {
                                    validClasses.add(classData);
                                }
                            }

                            CalendarHelper.addClassesToCalendar(getActivity(), validClasses,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            //go back when clicking on yes or no on add to calendar dialog...
                                            ((MainNavigationActivity)getActivity()).popFragmentStack();
                                        }
                                    }

                            );
                            break;

                        default:
                            //go back when clicking on OK
                            ((MainNavigationActivity)getActivity()).popFragmentStack();
                            break;
                    }

                }

            }, new EngageDialog.OnShareButtonClickListener() {
                @Override
                public void onShareButtonClick(DialogInterface d) {
                    shareButtonClick();
                }
            }
        );
        DialogHelper.showFragmentDialog( getActivity(), df );

        // Logged after the summary is shown; the error message is included only for failed
        // responses.
        FlurryAgent.logEvent("AddClientsToClasses", flurryParameters);
    }

    @Override
    public void bookCrossRegionalClassesFinished(long classID) {

    }

    @Override
    public void waitlistCrossRegionalClassesFinished(long classID) {

    }

    @Override
    public void retrieveClassScheduleSuccess(ClassSchedule classSchedule) {
        // Rebuilds the weekday choices from the schedule, then walks the schedule's remaining
        // dates.
        List<String> availableDates = new ArrayList<String>();
        daysOfWeekArray = new String[0];
        daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];

        daysOfWeekArray = new String[0];

        DateFormat dateFormatter = DateFormat.getDateInstance(DateFormat.LONG,
                Locale.getDefault()
        );

        Map<String, Integer> daysOfWeekMap = classSchedule.getDaysOfWeekString();

        Set<String> daysOfWeekSet = daysOfWeekMap.keySet();

        // The flags are sized to match the names, so the two arrays stay index-aligned; the names
        // follow the map's key set order.
        daysOfWeekArray = new String[daysOfWeekSet.size()];
        daysOfWeekSelectionArray = new boolean[daysOfWeekArray.length];

        daysOfWeekArray = daysOfWeekSet.toArray(daysOfWeekArray);

        for (int i = 0; i < daysOfWeekArray.length; i++) {
            // "%ta" formats the class start as the default locale's short weekday, such as "Tue";
            // a key matching it case-insensitively is preselected, and all others stay false.
            if (String
                    .format("%ta", mClassData.getStartDateTime()).equalsIgnoreCase(daysOfWeekArray[i])) {
                daysOfWeekSelectionArray[i] = true;
            }
        }

        // now compute all the available dates
        Date nextDate = classSchedule.getStartDate();
        Date lastDate = classSchedule.getEndDate();

        // Both ends are clamped to now, so only dates from now on count. If the schedule has
        // already ended, lastDate becomes now and the loop runs at most once.
        if (nextDate.compareTo(Calendar.getInstance().getTime()) < 0) {
            nextDate = Calendar.getInstance().getTime();
        }

        if (lastDate.compareTo(Calendar.getInstance().getTime()) < 0) {
            lastDate = Calendar.getInstance().getTime();
        }

        while (nextDate.compareTo(lastDate) <= 0) {
            Calendar nextDateCalendar = Calendar.getInstance();
            nextDateCalendar.setTime(nextDate);
            // Map values are compared with Calendar.DAY_OF_WEEK numbers (Sunday 1 through Saturday
            // 7). Each step adds one day and keeps the time of day, so a Monday and Wednesday
            // schedule over one week collects two dates.
            if (daysOfWeekMap.containsValue(nextDateCalendar.get(Calendar.DAY_OF_WEEK))) {
                availableDates.add(dateFormatter.format(nextDate));
            }
            nextDateCalendar.add(Calendar.DATE, 1);
            nextDate = nextDateCalendar.getTime();
        }

        dialogHelper.hideModalProgressDialog();

    }

    @Override
    public void userIsNotVerified() {
        showNotVerifiedDialog();
    }

    /**
     * Continues the pending booking once the domain reports the subscriber as verified.
     */
    @Override
    public void subscriberUserVerified() {
        mBookingClassesViewDomain.executeBooking();
    }

    /**
     * These check-in and visit-fetch callbacks are required by the listener interface but do
     * nothing on this screen.
     */
    @Override
    public void checkingSucceed(Visit visit) {

    }

    @Override
    public void checkingFailed(Exception error) {

    }

    @Override
    public void fetchClientVisitsFailed(Exception error) {

    }

    @Override
    public void fetchClientVisitsSucceed(List<Visit> visits) {

    }
}
