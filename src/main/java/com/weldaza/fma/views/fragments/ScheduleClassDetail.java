/*
 * Shows one scheduled class with its header, description text and a main action button, plus a
 * second button for recurring booking or self check-in. The button's label and click handler are
 * chosen from the status id of classObject. The class comes serialized in the fragment arguments
 * or saved state. On each resume a new BookingClassesViewDomain is built with this fragment as its
 * listener and asked to reload the class. Its results come back through the callback methods here,
 * which update classData or classObject, redraw through updateClassData and often reload again.
 * Actions that need a login start the authentication activity and set flags, so that a successful
 * login leads to a reload and an automatic click of the main button.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.BookingClassesViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.MBAuth;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Visit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Serves both as the booking domain's listener and as the share-dialog listener, so the domain
 * object built in onResume reports its results back into this fragment.
 */
public class ScheduleClassDetail extends FMAFragment
        implements BookingClassesViewDomain.BookingClassesDomainListener,
        EngageDialog.OnShareButtonClickListener {

    /**
     * Argument key for a serialized ClassData that is only shown, with no automatic action.
     */
    public static final String ARGS_CLASS = "ScheduleClassDetail.ARGS_CLASS";
    /**
     * Argument key for a ClassData that is shown and then signed up for automatically once its
     * data has loaded.
     */
    public static final String ARGS_CLASS_READY_FOR_BOOK = "ScheduleClassDetail.ARGS_CLASS_READY_FOR_BOOK";

    /**
     * Key under which onSaveInstanceState stores classData; onCreateView reads it back, and it
     * takes the place of the copy from the arguments.
     */
    public static final String SAVED_INSTANCE_CLASSES = "ScheduleClassDetail.SAVED_INSTANCE_CLASSES";
    public static final String SAVED_INSTANCE_CLASS_INDEX = "ScheduleClassDetail.SAVED_INSTANCE_CLASS_INDEX";

    /**
     * Request codes for the authentication activity; onActivityResult treats all three the same
     * way, so they only differ as labels for the request.
     */
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK = 47802;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT = 47803;
    private static final int LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE = 47804;

    private Button classButton;
    private Button bookMultipleButton;
    private TextView classDescription;
    /**
     * Rebuilt in every onResume with this fragment as its listener, so it is null until the first
     * resume; onPause calls onPause on the current instance.
     */
    private BookingClassesViewDomain mBookingClassesViewDomain;
    /**
     * Shows the modal progress dialog and the error and success dialogs. Nearly every callback
     * below closes the progress dialog before it shows a result.
     */
    protected DialogHelper dialogHelper;
    private ClassHeaderWithStaffHelper classHeader;

    private CredentialsManager credentialsManager;

    /**
     * The class shown on screen. The reload, waitlist and visit callbacks update it in place, and
     * it supplies the text for sharing, for calendar entries and for the cancel and success
     * messages.
     */
    private ClassData classData;
    /**
     * Class record that carries the status id used for the buttons. It stays null until
     * retrieveClassDataFinished first runs, and while it is null updateClassButton hides both
     * buttons.
     */
    private ClassTypeObject classObject;

    /**
     * Set when an action has to send the user to log in; while true, getRestClassData reloads even
     * when the gym does not allow mobile sign-up.
     */
    private boolean refreshClassVisits;
    /**
     * When true, the next successful reload clicks the main button once and then clears the flag.
     */
    private boolean autoSignUp = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The plain class key is read first. If the ready-for-book key is also present, its
            // value takes the place of classData and automatic sign-up is turned on.
            classData = (ClassData) args.getSerializable(ARGS_CLASS);
            autoSignUp = false;
            if (args.containsKey(ARGS_CLASS_READY_FOR_BOOK)) {
                classData = (ClassData) args.getSerializable(ARGS_CLASS_READY_FOR_BOOK);
                autoSignUp = true;
                // Removing the key uses the request up, so the automatic sign-up is not turned on
                // again when the fragment is created again from the same arguments.
                args.remove(ARGS_CLASS_READY_FOR_BOOK);
            }
        }

        dialogHelper = new DialogHelper(getActivity());
        // Each fragment instance starts with no pending login refresh.
        refreshClassVisits = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_class_detail,
                container, false);

        // Saved state takes priority over the arguments, so the class as it was updated before a
        // configuration change is the one shown again.
        if (savedInstanceState != null) {
            classData = (ClassData) savedInstanceState.getSerializable(SAVED_INSTANCE_CLASSES);
        }

        classButton = (Button) v.findViewById(R.id.class_button);
        bookMultipleButton = (Button) v.findViewById(R.id.book_multiple);
        classDescription = (TextView) v.findViewById(R.id.class_detail);

        // The helper receives the inflated view and fills the class header; updateClassData feeds
        // it both class records each time it redraws.
        classHeader = new ClassHeaderWithStaffHelper(this, v);

        FMAButtonHelper.setButtonBackgroundColor(classButton, getResources().getColor(R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton, getResources().getColor(R.color.neutralAction));

        View classDetailBackground = v.findViewById(R.id.classDetailBackground);
        // The background uses the class detail text background color passed through
        // ColorHelper.adjustAlpha with the factor 0.8f.
        classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(getResources().getColor(R.color.classDetailTextBackground), 0.8f)));

        // The host is cast to MainNavigationActivity. The custom action bar layout must be set
        // before the share button can be looked up inside it.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);

        IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
        shareButton.setOnClickListener(new View.OnClickListener() {
            // default click responder for share button
            @Override
            public void onClick(View v) {
                // Passes null because onShareButtonClick never reads its dialog argument.
                onShareButtonClick(null);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The field is set here rather than in onCreate. The live edit, cancel and share paths
        // read this field.
        credentialsManager = this.getFMAApplication().getCredentialsManager();

        // A fresh domain object is built on every resume, matching onPause, which calls onPause on
        // it.
        mBookingClassesViewDomain = new BookingClassesViewDomain(this,
                this.getFMAApplication().getCredentialsManager(), this);

        // Redraws from the current classData and classObject before any reload. On the first
        // resume classObject is still null, so both buttons stay hidden until
        // retrieveClassDataFinished runs.
        updateClassData();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.showActionBarCustomView();
        // When the activity reports FRAGMENT_SUCCESS, the result is reset to 0 so it is handled
        // only once, and the main button is clicked instead of starting a reload; otherwise the
        // class status is reloaded.
        if (activity.getFragmentResult() == MainNavigationActivity.FRAGMENT_SUCCESS) {
            activity.setFragmentResult(0);
            classButton.performClick();
        } else {
            getRestClassData(classData);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Closes any modal progress dialog that a pending request left open, then pauses the
        // domain object.
        dialogHelper.hideModalProgressDialog();
        mBookingClassesViewDomain.onPause();

        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
        activity.hideActionBarCustomView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_INSTANCE_CLASSES, classData);

    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled login does nothing. Only RESULT_OK for one of the three login codes
        // refreshes the menu tabs and turns on autoSignUp. It also clears refreshClassVisits, so
        // the reload in the following onResume runs only when mobile sign-up is allowed.
        if (resultCode != Activity.RESULT_CANCELED) {
            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
            switch (requestCode) {
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK:
                case LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT:
                case LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE:
                    if (resultCode == Activity.RESULT_OK) {
                        activity.updateMenuTabs();
                        refreshClassVisits = false;
                        autoSignUp = true;
                    }
                    break;
            }
        }
    }


    /**
     * Rebuilds the description text, the header and the buttons from classData and classObject.
     * For example, a canceled class in a multi-gym app shows the canceled line, then the location
     * line, then a blank line, then the HTML description.
     */
    private void updateClassData() {
        boolean allowMobileSignup;
        GymSettings settings = CredentialsManager.getInstance(getActivity())
                .getGymInfo().getSettings();
        LocationMBOSettings mboSettings = CredentialsManager.getInstance(getActivity()).getMBOSettings();
        ClassDescription classDesc = classData.getClassDescription();
        // A null setting counts as not allowed.
        allowMobileSignup = (settings.isAllowMobileSignup() != null && settings.isAllowMobileSignup());

        // The enable state comes from classData. The button cases are chosen separately, from the
        // status id of classObject.
        ClassData.ClassRowState state = classData.getClassState(allowMobileSignup);

        boolean classCanceled = (state == ClassData.ClassRowState.CANCELED);
        // Missing MBO settings count as false.
        boolean isSubsInRed = (mboSettings != null && mboSettings.getSubsInRed());

        SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();
        if (classCanceled) {
            classDescriptionText.append(getString(R.string.class_has_been_canceled)).append("\n");
        }

        Application app = getFMAApplication();
        // The studio name line appears only when the app serves more than one gym.
        if (!app.hasOneGym()) {
            String studioName = classData.getLocation().getName();
            classDescriptionText.append(getString(R.string.class_location, studioName)).append("\n");
        }

        // A blank line separates the canceled and location lines from the description, and only
        // when at least one of those lines was added.
        if (classDescriptionText.length() > 0) {
            classDescriptionText.append("\n");
        }

        if (classDesc != null) {
            classDescriptionText.append(Html.fromHtml(classDesc.getDescription()));

            // The link movement method makes links from the HTML description respond to taps.
            classDescription.setMovementMethod(LinkMovementMethod.getInstance());
        }

        classDescription.setText(classDescriptionText);

        classHeader.setupWithClassData(classData, settings, isSubsInRed);
        // The header is set up from classData first and then from classObject, which is null
        // before the first reload.
        classHeader.setupWithClassObject(classObject, settings, isSubsInRed);
        updateClassButton(classObject);

        // The elements are enabled unless the class is canceled or not available. This runs after
        // updateClassButton, so it overrides the enabled flags that the button cases just set.
        boolean enable = (!classCanceled && state != ClassData.ClassRowState.NOT_AVAILABLE);
        enableUIElements(enable);
    }

    /**
     * Sets the same enabled flag on the header, the description and both buttons.
     */
    private void enableUIElements(boolean enabled) {
        classHeader.setElementsEnabled(enabled);
        classDescription.setEnabled(enabled);
        classButton.setEnabled(enabled);
        bookMultipleButton.setEnabled(enabled);

    }

    /**
     * Both buttons start hidden and stay hidden when no class object has loaded. Each case then
     * sets the label, the color and the click handler of classButton. Some cases also show
     * bookMultipleButton, for recurring booking or for check-in.
     */
    private void updateClassButton(final ClassTypeObject data) {
        //Start the availability for signing up
        classButton.setVisibility(View.GONE);
        bookMultipleButton.setVisibility(View.GONE);
        if (data == null)
            return;
        classButton.setVisibility(View.VISIBLE);

        GymSettings settings = CredentialsManager.getInstance(getActivity())
                .getGymInfo().getSettings();
        final boolean isLiveEdit = settings.getEnableLiveEdit();
        boolean allowMobileSignup = (settings.isAllowMobileSignup() != null &&
                settings.isAllowMobileSignup());

        // 11 is used when mobile sign-up is disabled
        int state = allowMobileSignup ? data.getStatus().getId()
                : 11;

        // For example, with mobile sign-up off the state is 11 whatever the real status is, so the
        // add-to-calendar branch runs.
        switch (state) {
            // These status ids get the sign-up label; onSignUpButtonClick later decides for each
            // id whether to book, verify payment or show an error.
            case 1:
            case 3:
            case 4:
            case 7:
            case 8:
            case 10:
                classButton.setText(R.string.class_signup_button);
                FMAButtonHelper.setButtonBackgroundColor(classButton,
                        ContextCompat.getColor(getContext(), R.color.successAction));
                // handle for live edit event
                if (isLiveEdit) {
                    // Live edit replaces both the label and the handler and breaks out early,
                    // which skips the recurring button and the sign-up handler below.
                    final GymLiveEdit liveEditData = this.credentialsManager.getGymInfo().getLiveEdit();
                    classButton.setText(liveEditData.getButtonName());
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onLiveEditButtonClick(liveEditData);
                        }
                    });
                    break;
                } else {
                    // The recurring booking button appears only without live edit and when the gym
                    // setting allows recurring reservations; it opens the multi-class sign-up
                    // screen.
                    if (settings.isRecurringReservations()
                            && state != 18) {
                        FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton,
                                ContextCompat.getColor(getContext(), R.color.neutralAction));
                        bookMultipleButton.setText(R.string.class_signup_book_recurring_classes);
                        bookMultipleButton.setVisibility(View.VISIBLE);
                        bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onMultipleBookButtonClick();
                            }
                        });
                    }
                }

                // The handler passes the class object captured when the button was drawn.
                // retrieveClassDataFinished updates that same object in place, so the handler sees
                // later status changes.
                classButton.setEnabled(true);
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignUpButtonClick(data);
                    }
                });

                break;
            // Case 9, and the forced 11, offer add-to-calendar unless the gym disables it; a null
            // setting counts as not disabled.
            case 9:
            case 11:
            {
                boolean addToCalendarDisabled = settings.getDisableAddToCalendar() != null
                        && settings.getDisableAddToCalendar();
                if (addToCalendarDisabled) {
                    classButton.setVisibility(View.GONE);
                } else {
                    classButton.setText(R.string.class_add_to_calendar);
                    classButton.setVisibility(View.VISIBLE);
                    FMAButtonHelper.setButtonBackgroundColor(classButton,
                            ContextCompat.getColor(getContext(), R.color.successAction));
                    classButton.setEnabled(true);
                    classButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onAddClassToCalendarClick(classData);
                        }
                    });
                }
                break;
            }
            // INVISIBLE rather than GONE keeps the space of the hidden button in the layout.
            case 5:
            case 19:
                classButton.setVisibility(View.INVISIBLE);
                break;
            // These ids show the waitlist label but reuse onSignUpButtonClick. That method books
            // with the waitlist flag for id 6 and goes to the payment check for id 17.
            case 6:
            case 17:
            {
                classButton.setText(R.string.class_waitlist_button);
                classButton.setEnabled(true);
                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(),
                        R.color.successAction));
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSignUpButtonClick(data);
                    }
                });
                break;
            }
            // Id 13 is the only case that offers leaving the waitlist, which is confirmed in
            // cancelWaitlist.
            case 13:
            {
                classButton.setText(R.string.class_cancel_waitlist_button);
                classButton.setEnabled(true);
                FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(),
                        R.color.cancelAction));
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelWaitlist();
                    }
                });
                break;
            }
            // These ids offer canceling the booking.
            case 2:
            case 12:
            case 14:
            {
                classButton.setText(R.string.class_cancel_button);
                classButton.setEnabled(true);
                FMAButtonHelper.setButtonBackgroundColor(classButton,
                        ContextCompat.getColor(getContext(), R.color.cancelAction));
                // Copies the state into a final local for the anonymous listener; state 14 makes
                // the cancel a late cancel.
                final int classState = state;
                classButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Nothing happens when there is no visit. Id 12 is read live from data,
                        // not from the captured state, and shows an error that includes the gym
                        // phone number when one is set. Other ids cancel the first visit.
                        if (data.getVisits().length > 0) {
                            if (data.getStatus().getId() == 12) {
                                String phoneNumber = credentialsManager.getGymInfo().getContact().getPhone();
                                String message = "";
                                if (phoneNumber != null && !phoneNumber.isEmpty()) {
                                    message = getString(R.string.class_cancel_not_allowed_call_us, phoneNumber) + "\n";
                                }
                                message += getString(R.string.class_cancel_not_allowed);
                                ApplicationException exception = new ApplicationException(message);
                                dialogHelper.showErrorDialog(exception);
                            } else {
                                Visit classVisit = data.getVisits()[0];
                                cancelClass(classVisit.getSiteVisitId(),
                                        classState == 14);
                            }
                        }
                    }
                });

                // A check-in button is considered only for classes whose time is known.
                if (!data.isClassTimeTBD()) {
                    // Allowance in minutes, used when the gym has no self check-in alarm setting.
                    int geofenceTimeAllowance = 10; // default value
                    if (settings != null) {
                        Integer time = settings.getSelfCheckinAlarmMin();
                        if (time != null) {
                            geofenceTimeAllowance = time;
                        }
                    }
                    // The value is in milliseconds until the start. For example, an allowance of
                    // 10 gives 600000 ms; a class starting in 5 minutes (300000 ms) qualifies, and
                    // so does a class that has already started, because the difference is
                    // negative.
                    long diffMinutes = classData.getStartDateTime().getTime() - System.currentTimeMillis();
                    long allowanceInMilliseconds = 1000 * 60 * geofenceTimeAllowance;
                    boolean selfCheckinTimeAllowance = diffMinutes < allowanceInMilliseconds;

                    // GPS sign-in must be enabled and the start within the allowance. The first
                    // visit must report signed-in as false explicitly; a null flag leaves the
                    // button hidden.
                    if (!settings.getDisableGPSSignIn() && selfCheckinTimeAllowance) {
                        List<com.weldaza.fma.model.Visit> classVisits = classData.getVisits();
                        boolean visitCheckedIn = classVisits != null && !classVisits.isEmpty();
                        if (visitCheckedIn && Boolean.FALSE.equals(classVisits.get(0).getSignedIn())) {
                            bookMultipleButton.setText(R.string.class_check_me_in_button);

                            FMAButtonHelper.setButtonBackgroundColor(bookMultipleButton,
                                    ContextCompat.getColor(getContext(), R.color.successAction));

                            bookMultipleButton.setVisibility(View.VISIBLE);
                            bookMultipleButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    onCheckMeInButtonClick();
                                }
                            });
                        }
                    }
                }
                break;
            }
            // These ids only log an error. classButton stays visible with whatever label and
            // handler it already had.
            case 18:
            case 20:
                Timber.e("Class detail has unresolved cross regional status");
                break;
            // Unknown ids hide the main button but keep its space.
            default:
                classButton.setVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * When not logged in, it sets refreshClassVisits and starts login. Otherwise it pushes the
     * live edit browser with the class id, the schedule id and the client id.
     */
    protected void onLiveEditButtonClick(final GymLiveEdit liveEditData) {
        if (!MBAuth.isLoggedIn()) {
            this.refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_LIVE_EDIT);
        } else {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(LiveEditBrowserFragment.getFragment(
                    liveEditData,
                    classData.getId().intValue(),
                    classData.getClassScheduleId().intValue(),
                    this.credentialsManager.getClientId()));
        }
    }

    /**
     * Wraps the single class in a list for CalendarHelper; the dialog callback then pops this
     * fragment off the stack.
     */
    protected void onAddClassToCalendarClick(ClassData selectClass) {
        List<ClassData> selectedClasses = new ArrayList<>();
        selectedClasses.add(selectClass);

        CalendarHelper.addClassesToCalendar(getActivity(), selectedClasses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((MainNavigationActivity) getActivity()).popFragmentStack();
            }
        });
    }

    /**
     * Switches on the status of classObject rather than on the parameter; from the listeners built
     * in updateClassButton both are the same object. Login comes first, and after it autoSignUp
     * repeats this click.
     */
    protected void onSignUpButtonClick(final ClassTypeObject data) {
        if (!MBAuth.isLoggedIn()) {
            this.refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK);
        } else {
            GymSettings settings = CredentialsManager.getInstance(getActivity())
                    .getGymInfo().getSettings();

            switch (classObject.getStatus().getId()) {
                case 1:
                    // Ids 1 and 6 book directly, 6 with the waitlist flag; the results come back
                    // through the booking listener methods below.
                    asyncAddClientsToClasses(data.getId(), false);
                    break;

                case 3:
                    // Ids 3, 4, 7 and 10 only show an error dialog with a fixed message for that
                    // id.
                    ApplicationException exception = new ApplicationException(getString(R.string.class_error_client_already_booked));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;

                case 4:
                    exception = new ApplicationException(getString(R.string.class_error_outside_schedule_window));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;

                case 6:
                    asyncAddClientsToClasses(data.getId(), true);
                    break;

                case 7:
                    exception = new ApplicationException(getString(R.string.class_error_client_already_in_waitlist));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;

                case 8:
                case 17:
                    // The payment ids go on to subscriber verification only when the buy-services
                    // tab is on and checkout is not disabled. The progress dialog then stays up
                    // until subscriberUserVerified or another callback closes it.
                    if (!settings.getEnableBuyServicesTab() || ApplicationConstants.CUSTOMIZATIONS_DISABLE_CHECKOUT) {
                        exception = new ApplicationException(getString(R.string.class_error_no_payment_options));
                        dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    } else {
                        dialogHelper.showModalProgressDialog();
                        mBookingClassesViewDomain.verifyClientInSubscriber();
                    }
                    break;

                case 10:
                    exception = new ApplicationException(getString(R.string.class_error_client_dont_meet_prereqs));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;

                default:
                    // Any other id tells the user to call to sign up.
                    exception = new ApplicationException(getString(R.string.action_call_to_sign_up));
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), exception);
                    break;
            }
        }
    }

    /**
     * Needs a login like the other actions. Otherwise it pushes the sign-up screen for booking
     * this class again.
     */
    protected void onMultipleBookButtonClick() {
        if (!MBAuth.isLoggedIn()) {
            this.refreshClassVisits = true;
            NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_CODE_SCHEDULE_CLASS_BOOK_MULTIPLE);
        } else {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getScheduleClassSignupFragment(getActivity(), classData));
        }
    }

    /**
     * Only the positive button resends the activation link. The progress dialog shown for that
     * request is closed by either result of the listener.
     */
    private void showNotVerifiedDialog() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        dialogHelper.showModalProgressDialog();
                        mBookingClassesViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {
                            public void activationLinkSent(String email) {
                                dialogHelper.hideModalProgressDialog();
                                dialogHelper.showResendActivationLinkSuccess(email);
                            }

                            public void activationLinkFinishedWithError(Exception exception) {
                                dialogHelper.hideModalProgressDialog();
                                dialogHelper.showErrorDialog(exception);
                            }
                        });
                        break;
                }
            }
        });
    }

    /**
     * The class and the waitlist flag go into the bundle under string keys only when a class is
     * given; a null class opens buy services with an empty bundle.
     */
    private void goToBuyServices(final ClassData unpaidClasses, final boolean isWaitlist) {
        Bundle arg = new Bundle();
        if (unpaidClasses != null) {
            arg.putBoolean("BuyServicesFragment.ARG_IS_FOR_WAITLIST", isWaitlist);
            arg.putSerializable("BuyServicesFragment.ARG_CLASS", unpaidClasses);
        }

        // The fragment chosen depends on whether web payments are enabled for the selected gym.
        Fragment buyServices = NavigationActivityHelper.getBuyServicesFragment(arg, getFMAApplication().isWebPaymentsEnabledForSelectedGym());

        ((MainNavigationActivity) getActivity()).addFragmentToStack(buyServices);
    }

    protected void cancelWaitlist() {
        // The message uses the class name. On confirmation the request uses the id of classData's
        // waitlist entry, which must be set, as retrieveClientWaitlistFinished does.
        String message = getString(R.string.class_remove_waitlist_warning_msg, classData.getClassDescription().getName());
        String title = getString(R.string.dialog_attention_title);

        dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                asyncRemoveWaitlistRequest(classData.getWaitlistEntry().getID());
                                break;
                            default:
                                break;
                        }
                    }
                }

        );
    }

    /**
     * The progress dialog is shown before the request; removeFromWaitlistFinished or its error
     * callback closes it.
     */
    protected void asyncRemoveWaitlistRequest(Long waitlistID) {
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        mBookingClassesViewDomain.removeFromWaitlist(waitlistID);
    }

    /**
     * Picks the late-cancel or normal warning text, then cancels only if the user confirms. Any
     * other button just closes the dialog.
     */
    protected void cancelClass(final long visitId, final boolean lateCancel) {
        String message;
        if (lateCancel) {
            message = getString(R.string.class_late_cancel_warning_msg, classData.getClassDescription().getName());
        } else {
            message = getString(R.string.class_cancel_warning_msg, classData.getClassDescription().getName());
        }
        String title = getString(R.string.dialog_attention_title);

        dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                asyncRemoveClientFromClassRequest(visitId, lateCancel);
                                break;
                            default:
                                break;
                        }
                    }
                }

        );
    }

    /**
     * The request is sent before the progress dialog is shown; both removeClientFromClass
     * callbacks close it.
     */
    protected void asyncRemoveClientFromClassRequest(long visitId, boolean lateCancel) {
        mBookingClassesViewDomain.removeClientFromClass(visitId, lateCancel);
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
    }

    /**
     * Both booking and waitlisting go through bookCrossRegionalClass; only the flag differs.
     */
    protected void asyncAddClientsToClasses(Integer classId, boolean isWaitList) {
        dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
        mBookingClassesViewDomain.bookCrossRegionalClass(classId, isWaitList);
    }

    /**
     * Reloads only when mobile sign-up is allowed or a login refresh is pending; otherwise the
     * screen keeps its current data and no dialog appears. The parameter hides the field of the
     * same name.
     */
    protected void getRestClassData(ClassData classData) {
        boolean allowMobileSignup;
        GymSettings settings = CredentialsManager.getInstance(getActivity())
                .getGymInfo().getSettings();
        allowMobileSignup = (settings.isAllowMobileSignup() != null &&
                settings.isAllowMobileSignup());
        if (allowMobileSignup || refreshClassVisits) {
            //check status
            dialogHelper.showModalProgressDialog(R.string.progress_dialog_checking_sign_up_message);

            mBookingClassesViewDomain.retrieveClassData(classData.getId());
        }
    }

    /**
     * Logs the failed attempt with the class id, its waitlistable flag and the error message. A
     * VolleyError gets the connection error dialog; any other error shows its own message.
     */
    @Override
    public void bookingFinishedWithErrors(Exception exception) {
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classObject.getId()));
        parameters.put("isWaitList", String.valueOf(classObject.isWaitlistable()));
        parameters.put("ErrorMessage", exception.getMessage());

        FlurryAgent.logEvent("CrossRegionalAddClientsToClasses", parameters);

        if (exception instanceof VolleyError) {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showConnectionErrorDialog();
        } else {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showErrorDialog(exception);
        }
    }

    /**
     * Closes the progress dialog and shows the missing required fields dialog.
     */
    @Override
    public void userHasMissingRequiredFields() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingRequiredFieldsDialog();
    }

    /**
     * Closes the progress dialog and shows the missing billing information dialog.
     */
    @Override
    public void userHasMissingBillingInfo() {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showMissingBillingInformationDialog();
    }

    /**
     * Every failure is reported as a connection error, whatever its cause.
     */
    @Override
    public void removeFromWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * The ids are read before the waitlist entry is cleared, because getWaitlistEntry() returns
     * null after that. The reload waits until the success dialog is dismissed.
     */
    @Override
    public void removeFromWaitlistFinished() {
        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        Integer classID = classData.getId();
        Long waitlistID = classData.getWaitlistEntry().getID();

        parameters.put("classID", String.valueOf(classID));
        parameters.put("waitlistEntryID", String.valueOf(waitlistID));

        dialogHelper.hideModalProgressDialog();
        classData.setWaitlistEntry(null);
        // Redraws at once from the changed classData, before the server is asked again.
        updateClassData();

        String message = getString(R.string.dialog_has_been_removed_waitlist_message, classData.getClassDescription().getName());
        dialogHelper.showSuccessDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getRestClassData(classData);
            }
        });

        FlurryAgent.logEvent("RemoveWaitlist", parameters);
    }

    @Override
    public void retrieveClientWaitlistFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Keeps the first entry whose class id equals classData's id. With no match the existing entry
     * stays unchanged, but the screen is still redrawn.
     */
    @Override
    public void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response) {
        for (WaitlistEntry waitlistEntry : response.getWaitlistEntries()) {
            Integer visitID = waitlistEntry.getClassID();
            if (visitID.equals(classData.getId())) {
                classData.setWaitlistEntry(waitlistEntry);
                break;
            }
        }

        updateClassData();
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void removeClientFromClassFinishedWithErrors(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Removes the class from the device calendar first. The success dialog opens from that
     * helper's callback, and the reload runs only after the user dismisses it.
     */
    @Override
    public void removeClientFromClassFinished(boolean lateCancel) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classData.getId()));
        parameters.put("lateCancel", String.valueOf(lateCancel));

        List<ClassData> classes = new ArrayList<>();
        classes.add(classData);

        CalendarHelper.removeClassesFromCalendar(getActivity(), classes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = getString(R.string.dialog_success_title);
                String message = getString(R.string.dialog_class_has_been_canceled_message, classData.getClassDescription().getName());

                dialogHelper.showSuccessDialog(title, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getRestClassData(classData);
                    }
                });
            }
        });

        FlurryAgent.logEvent("RemoveClientsFromClasses", parameters);

    }

    @Override
    public void bookClassesFinished(Integer[] classIds, boolean isWaitList, AddClientsToClassesResponse response) {
    }

    /**
     * Broadcasts ACTION_GEOFENCE_REGISTER and starts a reload before showing the success dialog.
     * The listener adds the booked class to the calendar only for BUTTON_POSITIVE, and this
     * fragment is passed as the share listener.
     */
    @Override
    public void bookCrossRegionalClassesFinished(long classID) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classID));

        Intent registerGeofence = new Intent(GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
        getActivity().sendBroadcast(registerGeofence);

        int positiveId = R.string.close;
        int neutralId = R.string.booking_add_reminder;
        final List<ClassData> bookedClasses = new ArrayList<>();
        bookedClasses.add(classData);

        String addCalendarButtonLabel = getString(neutralId);
        SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(getString(positiveId), addCalendarButtonLabel, null);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        CalendarHelper.addClassesToCalendar(getActivity(), bookedClasses, null);
                        break;
                    default:
                        break;
                }
            }
        };

        String message = getString(R.string.dialog_now_you_registered_message, classData.getClassDescription().getName());
        getRestClassData(classData);
        dialogHelper.showSuccessDialog(message, buttonLabels, listener, this);

        FlurryAgent.logEvent("CrossRegionalAddClientsToClasses", parameters);
    }

    /**
     * Starts a reload, then shows the waitlist success message with no button listener.
     */
    @Override
    public void waitlistCrossRegionalClassesFinished(long classID) {
        dialogHelper.hideModalProgressDialog();

        Map<String, String> parameters = getFMAApplication().getFlurryParameters();
        parameters.put("classID", String.valueOf(classID));

        getRestClassData(classData);
        String message = getString(R.string.dialog_client_added_to_wait_list_message, classData.getClassDescription().getName());
        dialogHelper.showSuccessDialog(message, null);
        FlurryAgent.logEvent("CrossRegionalWaitlistClientsToClasses", parameters);
    }

    /**
     * A failed reload keeps the current screen and shows a connection error.
     */
    @Override
    public void retrieveClassDataFinishedWithErrors(Exception error) {
        this.dialogHelper.hideModalProgressDialog();
        this.dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Only the first record is used. The first result becomes classObject, and later ones update
     * it in place, so handlers built earlier see the new status. An empty array shows a server
     * data error. The automatic click sets refreshClassVisits so that later reloads happen even
     * with mobile sign-up off.
     */
    @Override
    public void retrieveClassDataFinished(FavoriteClass[] response) {
        this.dialogHelper.hideModalProgressDialog();
        if (response.length > 0) {
            classData.updateClassData(response[0]);
            if (classObject != null) {
                classObject.updateClassObject(response[0]);
            } else {
                classObject = response[0];
            }
            updateClassData();
            if (autoSignUp) {
                refreshClassVisits = true;
                autoSignUp = false;
                classButton.performClick();
            }
        } else {
            ApplicationException e = new ApplicationException(getString(R.string.server_data_error));
            this.dialogHelper.showErrorDialog(e);
        }
    }

    /**
     * Builds the share intent from the current classData and credentialsManager, so it needs
     * onResume to have run first.
     */
    @Override
    public void onShareButtonClick(DialogInterface d) {
        getActivity().startActivity(ShareIntentHelper.createShareClassIntent(getActivity(), credentialsManager, classData));
    }


    @Override
    public void retrieveClassScheduleSuccess(ClassSchedule schedule) {
        //not used in this implementation
    }

    /**
     * The domain reports an unverified user; the dialog offers to resend the activation link.
     */
    @Override
    public void userIsNotVerified() {
        showNotVerifiedDialog();
    }

    /**
     * Sends the visit list of classData; a check-in button is only drawn when that list's first
     * visit is not signed in.
     */
    private void onCheckMeInButtonClick() {
        dialogHelper.showModalProgressDialog();
        mBookingClassesViewDomain.checkinVisit(this.classData.getVisits());
    }

    /**
     * Replaces the visit list with the single updated visit, then redraws, which hides the
     * check-in button once the visit reports signed in.
     */
    public void checkingSucceed(com.weldaza.fma.model.Visit updatedVisit) {
        this.classData.getVisits().clear();
        this.classData.getVisits().add(updatedVisit);
        updateClassData();
        this.dialogHelper.hideModalProgressDialog();
    }

    public void checkingFailed(Exception error) {
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showConnectionErrorDialog();
    }

    /**
     * Only closes the progress dialog; the screen keeps its current visits.
     */
    @Override
    public void fetchClientVisitsFailed(Exception error) {
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Keeps only the first visit whose class id matches. A null list skips the redraw, but the
     * progress dialog is still closed.
     */
    public void fetchClientVisitsSucceed(List<com.weldaza.fma.model.Visit> visits) {
        if (null != visits) {
            for (com.weldaza.fma.model.Visit visit : visits) {
                if (this.classData.getId().equals(visit.getClassID())) {
                    List<com.weldaza.fma.model.Visit> classVisits = new ArrayList<com.weldaza.fma.model.Visit>();
                    classVisits.add(visit);
                    this.classData.setVisits(classVisits);
                    break;
                }
            }
            updateClassData();
        }
        dialogHelper.hideModalProgressDialog();
    }

    /**
     * Called after verifyClientInSubscriber. Ids 1, 6, 18 and 20 run the pending booking with the
     * progress dialog still open. Ids 8 and 17 open buy services for this class without the
     * waitlist flag. Other ids just close the dialog.
     */
    @Override
    public void subscriberUserVerified() {
        switch (classObject.getStatus().getId()) {
            case 1:
            case 6:
            case 18:
            case 20:
                mBookingClassesViewDomain.executeBooking();
                break;
            case 8:
            case 17:
                dialogHelper.hideModalProgressDialog();
                goToBuyServices(classData, false);
                break;
            default:
                dialogHelper.hideModalProgressDialog();
                break;
        }
    }
}
