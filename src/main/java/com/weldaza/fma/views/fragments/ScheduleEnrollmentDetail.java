/*
 * Displays one scheduled enrollment from a list passed in the fragment arguments and lets the user
 * book it, add it to a calendar or share it. onCreate reads the list and index and builds a
 * booking domain object. onResume fills the header, description and action button, then may start
 * a booking. A booking request shows a modal progress dialog, and each listener callback at the
 * end of the class hides it again. Anonymous users are first sent to an authentication activity,
 * whose result re-enters the booking through onActivityResult.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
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
import com.weldaza.fma.domain.view.BookingEnrollmentsViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.GeofenceRegistrationReceiver;
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassDescription;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.MBAuth;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/***
 * Fragment shows details of the selected enrollment in a list
 */
public class ScheduleEnrollmentDetail extends FMAFragment implements
    BookingEnrollmentsViewDomain.BookingEnrollmentsDomainListener {

  public static final String ARGS_CLASSES = "ScheduleEnrollmentDetail.ARGS_CLASSES";
  public static final String ARGS_CLASS_INDEX = "ScheduleEnrollmentDetail.ARGS_CLASS_INDEX";
  public static final String ARG_ENROLLMENT = "ScheduleEnrollmentDetail.ARG_ENROLLMENT";
  /**
   * Request code for the authentication activity; onActivityResult matches it to resume the
   * booking after login.
   */
  public static final int LOGIN_ENROLLMENT_BOOK = 0xBABE;

  private ClassHeaderWithStaffHelper classHeader;
  protected DialogHelper dialogHelper;
  private TextView classDescription;
  private Button classButton;
  private CredentialsManager credentialsManager;

  /**
   * Holds the schedules shown by this screen; only the entry at classIndex is displayed, shared or
   * booked, so the index must be in range.
   */
  private ArrayList<ClassSchedule> enrollments;
  private int classIndex;
  /**
   * Set only when a single enrollment arrives in the arguments; onResume consumes it to book once
   * without a button press.
   */
  private boolean autoSignup = false;
  private BookingEnrollmentsViewDomain mBookingViewDomain;

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle args = getArguments();
    if (null != args) {

      // A list argument selects which entry to show through ARGS_CLASS_INDEX, which defaults to 0
      // when absent.
      if (args.containsKey(ARGS_CLASSES)) {

        enrollments = (ArrayList<ClassSchedule>) args.getSerializable(ARGS_CLASSES);
        classIndex = args.getInt(ARGS_CLASS_INDEX);
      }

      // a single enrollment passed in is booked automatically
      if (args.containsKey(ARG_ENROLLMENT)) {

        enrollments = new ArrayList<>();
        final ClassSchedule result = (ClassSchedule) args.get(ARG_ENROLLMENT);
        // Removing the key means a later onCreate with the same arguments bundle no longer sets
        // autoSignup, so the automatic booking is not repeated.
        args.remove(ARG_ENROLLMENT);
        enrollments.add(result);
        classIndex = 0;
        autoSignup = true;
      }

    }

    dialogHelper = new DialogHelper(getActivity());
    credentialsManager = getFMAApplication().getCredentialsManager();

    // The fragment is passed in both roles; as listener it receives the booking callbacks
    // implemented at the end of this class.
    mBookingViewDomain = new BookingEnrollmentsViewDomain(this, credentialsManager, this);

  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
   * android.view.ViewGroup, android.os.Bundle)
   */
  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

    Timber.d("onCreateView called...");

    final View v = inflater.inflate(R.layout.fragment_schedule_enrollment_detail, container, false);

    classHeader = new ClassHeaderWithStaffHelper(this, v);

    final View classDetailBackground = v.findViewById(R.id.class_detail_background);
    // Semi-transparent white, multiplied over the existing background drawable to tint it.
    int background = 0x8CFFFFFF;
    classDetailBackground.getBackground().setColorFilter(background, PorterDuff.Mode.MULTIPLY);

    classDescription = (TextView) v.findViewById(R.id.class_detail);
    classButton = (Button) v.findViewById(R.id.class_button);

    final MainNavigationActivity activity = (MainNavigationActivity) getActivity();
    // The share button lives in a custom action bar view owned by the activity, so it is looked up
    // there rather than in this fragment's layout.
    activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);
    IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(
        R.id.schedule_share);
    shareButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        shareButtonClick();
      }

    });

    // Alter background color for primary action button.
    FMAButtonHelper.setButtonBackgroundColor(classButton, ContextCompat.getColor(getContext(),
        R.color.successAction));

    return v;
  }

  /*
   * (non-Javadoc)
   * @see android.support.v4.app.Fragment#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();

    // Fetched again on each resume so anonymous checks in onBookButtonClick use the current login
    // state after returning from authentication.
    credentialsManager = getFMAApplication().getCredentialsManager();
    
    mBookingViewDomain.onResume();

    // Must run before any booking below, since it relies on enrollments and classIndex being set
    // by onCreate.
    updateEnrollmentData();

    MainNavigationActivity activity = (MainNavigationActivity) getActivity();

    activity.showActionBarCustomView();

    int fragmentResult = activity.getFragmentResult();

    // FRAGMENT_SUCCESS is a result code left on the activity. It is reset to 0 before booking, so
    // the booking runs only once for a given result. Otherwise every later resume would book again.
    if (fragmentResult == MainNavigationActivity.FRAGMENT_SUCCESS) {
      activity.setFragmentResult(0);
      onBookButtonClick();
    } else {
      // autoSignup is cleared before booking, so returning to this fragment does not start
      // another booking request.
      if (autoSignup) {
        autoSignup = false;
        onBookButtonClick();
      }
    }
    // Called a second time after a booking may have started.
    activity.showActionBarCustomView();

  }

  @Override
  public void onPause() {
    super.onPause();
    // Hides any progress dialog still showing from an in-flight booking so it does not outlive the
    // visible fragment.
    dialogHelper.hideModalProgressDialog();

    MainNavigationActivity activity = (MainNavigationActivity) getActivity();

    // Hidden here because the activity shares its action bar with other fragments; onResume shows
    // it again.
    activity.hideActionBarCustomView();
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    MainNavigationActivity activity = (MainNavigationActivity) getActivity();

    switch (requestCode) {

      // Returning from the login screen started by onBookButtonClick; only a successful login
      // retries the booking, and the tabs are refreshed first because the user is no longer
      // anonymous.
      case LOGIN_ENROLLMENT_BOOK: {

        if (resultCode == Activity.RESULT_OK) {
          activity.updateMenuTabs();
          onBookButtonClick();
        }

        break;
      }

    }
  }

  /**
   * Share button click
   */
  private void shareButtonClick() {
    // Shares the currently displayed enrollment, the same one used when booking.
    startActivity(ShareIntentHelper.createShareEnrollmentIntent(getActivity(), credentialsManager,
        enrollments.get(classIndex)));
  }

  /**
   * Called when the enrollment selection changes
   */
  protected void onEnrollmentSelectionChanged() {

    updateEnrollmentData();

  }

  /**
   * Rebuilds the header, description and button from the selected enrollment and the gym settings.
   */
  private void updateEnrollmentData() {

    final GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo()
        .getSettings();

    final ClassSchedule data = enrollments.get(classIndex);

    classHeader.setupWithClassSchedule(data, settings);

    final ClassDescription desc = data.getClassDescription();

    // A null availability flag counts as unavailable, which disables the whole screen.
    boolean isActive = (data.getIsAvailable() != null) && (data.getIsAvailable());

    // assemble description
    final SpannableStringBuilder classDescriptionText = new SpannableStringBuilder();

    final Location classLocation = data.getLocation();

    // With a location named "Main Studio" the text becomes the formatted location line plus "\n",
    // and the check below adds a second "\n", leaving a blank line before the description.
    if (classLocation != null) {
      String studioName = classLocation.getName();

      classDescriptionText.append(getString(R.string.class_location, studioName)).append("\n");

    }

    // Only true when a location line was appended, so a description without a location starts at
    // the top with no blank line.
    if (classDescriptionText.length() > 0) {
      classDescriptionText.append("\n");
    }

    if (null != desc) {
      classDescriptionText.append(Html.fromHtml(desc.getDescription()));
      // Link movement makes anchors in the HTML description clickable.
      classDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    classDescription.setText(classDescriptionText);

    // button
    updateClassButton(data);

    // make all elements of the UI enabled/disabled
    enableUIElements(isActive);

  }

  /**
   * Applies one availability flag to header, description and button together.
   */
  private void enableUIElements(boolean isActive) {
    classHeader.setElementsEnabled(isActive);
    classDescription.setEnabled(isActive);
    classButton.setEnabled(isActive);
  }

  /**
   * The button takes one of three forms: book when workshop sign-up is allowed, add to calendar
   * when sign-up is off and the calendar is not disabled, otherwise hidden. Null settings flags
   * count as false.
   */
  private void updateClassButton(final ClassSchedule data) {

    final GymSettings settings = CredentialsManager.getInstance(getActivity()).getGymInfo()
        .getSettings();

    boolean allowMobileSignup = settings.isAllowWorkshopsSignUp() != null
        && settings.isAllowWorkshopsSignUp();
    boolean isAvailable = data.getIsAvailable() != null && data.getIsAvailable();
    boolean isAddToCalendarDisabled = settings.getDisableAddToCalendar() != null
        && settings.getDisableAddToCalendar();

    // Visibility is reset to visible first because a previous call may have set it to GONE.
    classButton.setEnabled(isAvailable);
    classButton.setVisibility(View.VISIBLE);

    if (allowMobileSignup) {
      classButton.setText(R.string.enrollment_book_workshop);
      classButton.setOnClickListener(new View.OnClickListener() {

        public void onClick(View v) {
          onBookButtonClick();
        }
      });
    } else {

      if (!isAddToCalendarDisabled) {

        classButton.setText(R.string.class_add_to_calendar);
        classButton.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            onAddEnrollmentToCalendarClick(data);
          }

        });

      } else {

        classButton.setVisibility(View.GONE);

      }

    }

  }

  /**
   * The "Add to Calendar" button was pressed, so add the class to the user calendar.
   */
  protected void onAddEnrollmentToCalendarClick(final ClassSchedule cData) {

    // The dialog listener passed here pops this fragment off the stack once the calendar step's
    // dialog is answered.
    CalendarHelper.addEnrollmentToUserCalendar(getActivity(), cData,
        new DialogInterface.OnClickListener() {

          @Override
          public void onClick(final DialogInterface dialog, final int which) {

            ((MainNavigationActivity) getActivity()).popFragmentStack();

          }
        });
  }

  /**
   * User clicked "Book" button
   */
  protected void onBookButtonClick() {

    // Anonymous users cannot book; login result returns through onActivityResult with
    // LOGIN_ENROLLMENT_BOOK.
    if (this.credentialsManager.isAnonymousUser()) {
      NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_ENROLLMENT_BOOK);
    } else {

      // The progress dialog stays up until one of the listener callbacks below hides it.
      dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);

      final ClassSchedule data = enrollments.get(classIndex);
      mBookingViewDomain.bookEnrollments(data);
    }

  }

  /**
   * Closes the booking progress dialog, then offers to resend the activation link; only the
   * positive button sends it, with its own progress dialog closed by either outcome.
   */
  private void showNotVerifiedDialog() {
    dialogHelper.hideModalProgressDialog();
    dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {

      @Override
      public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
          dialogHelper.showModalProgressDialog();
          mBookingViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {

            @Override
            public void activationLinkSent(final String message) {
              dialogHelper.hideModalProgressDialog();
              dialogHelper.showResendActivationLinkSuccess(message);
            }

            @Override
            public void activationLinkFinishedWithError(final Exception exception) {
              dialogHelper.hideModalProgressDialog();
              dialogHelper.showErrorDialog(exception);
            }
          });
        }
      }
    });
  }

  @Override
  public void userIsNotVerified() {
    showNotVerifiedDialog();

  }

  @Override
  public void bookingFinishedWithErrors(Exception exception) {
    if (exception instanceof VolleyError) {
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

  @Override
  public void bookingEnrollmentFinishedSuccessfully(final ClassSchedule classSchedule, final AddClientsToEnrollmentsResponse response) {
    dialogHelper.hideModalProgressDialog();
    Map<String, String> parameters = getFMAApplication().getFlurryParameters();
    parameters.put("clientID", String.valueOf(MBAuth.getUser().getId()));
    parameters.put("classScheduleID", String.valueOf(classSchedule.getId()));
    parameters.put("API response Status", response.getStatus());

    if (response.isSuccess()) {
      // After a successful booking a broadcast asks the geofence receiver to register, presumably
      // including the new class.
      Intent registerGeofence = new Intent(
          GeofenceRegistrationReceiver.ACTION_GEOFENCE_REGISTER);
      getActivity().sendBroadcast(registerGeofence);

      List<ClassSchedule> classes = response.getEnrollments();
      // Only the first returned enrollment names the class in the message and feeds the calendar
      // action, so the response is expected to contain at least one.
      final ClassSchedule classData = classes.get(0);

      String message = getString(R.string.enrollment_booked_success, classData
          .getClassDescription().getName());

      String addCalendarButtonLabel = getString(R.string.booking_add_reminder);

      SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(
          getString(R.string.close), addCalendarButtonLabel, null);
      // Neutral closes this screen by popping it; positive adds the booked class to the calendar.
      DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
              ((MainNavigationActivity) getActivity()).popFragmentStack();
              break;
            case DialogInterface.BUTTON_POSITIVE:
              onAddEnrollmentToCalendarClick(classData);
              break;
          }
        }
      };
      EngageDialog.OnShareButtonClickListener shareButtonListener = new EngageDialog.OnShareButtonClickListener() {

        @Override
        public void onShareButtonClick(DialogInterface dialog) {
          shareButtonClick();
        }
      };
      dialogHelper.showSuccessDialog(message, buttonLabels, listener,
          shareButtonListener);
    }

    else {
      // The response maps its failure to a string resource, and each branch below chooses how to
      // present it.
      final int messageResource = response.getHumanizedMessageResource();

      // Missing payment options open the buy-services screen with this class when the gym enables
      // that tab and gym info is present; otherwise the same message is shown as an error.
      if (messageResource == R.string.class_error_no_payment_options) {
        final GymSettings settings = CredentialsManager.getInstance(Application.getInstance()).getGymInfo() != null
            ? CredentialsManager.getInstance(Application.getInstance()).getGymInfo().getSettings() : null;
        boolean isPaymentsTabEnabled = settings != null && settings.getEnableBuyServicesTab();

        if (isPaymentsTabEnabled) {
          Bundle args = new Bundle();
          args.putSerializable("BuyServicesFragment.ARG_ENROLLMENT", classSchedule);
          Fragment buyServicesFragment = NavigationActivityHelper.getBuyServicesFragment(args,
              getFMAApplication().isWebPaymentsEnabledForSelectedGym());
          ((MainNavigationActivity) getActivity()).addFragmentToStack(buyServicesFragment);
        } else {

          String msg = Application.getInstance().getString(R.string.class_error_no_payment_options);
          ApplicationException exception = new ApplicationException(msg);
          dialogHelper.showErrorDialog(exception);
        }

        // Else if we have message for user don't append API message.
      } else if (messageResource != R.string.empty_message) {
        ApplicationException appException = new ApplicationException(getString(messageResource));
        dialogHelper.showErrorDialog(appException);
      }

      // API returned no human readable message.
      else {
        final String msg = getString(R.string.class_signup_error_message,
            response.getMergedErrorMessages());
        ApplicationException appException = new ApplicationException(msg);
        dialogHelper.showErrorDialog(appException);
      }

      parameters.put("ErrorMessage", response.getMergedErrorMessages());
    }
    // Logged for both outcomes after any dialog or navigation has been started.
    FlurryAgent.logEvent("AddClientsToEnrollments", parameters);
  }

}
