/*
 * Shows one appointment's details and lets the user book it, or cancel it when a visit is passed
 * in. onCreate reads the schedule item, visit or appointment from the arguments, and onCreateView
 * builds the header, a four-row options list and the action button. onResume refreshes the shown
 * times and then either books at once or loads the available start times. The booking domain
 * object reports back through the listener methods, which hide the progress dialog and show the
 * outcome. The fields times, selectedStartTime and notes are shared state that
 * updateAppointmentData reads on every refresh to fill rows 1 to 3 and set the button label.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.app.EngageDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.BookingAppointmentsViewDomain;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.LocationMBOSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.util.ShareIntentHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ReservationArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.EditTextFragmentDialog;
import com.weldaza.fma.views.fragments.dialogs.SimpleWheelDialogFragment;
import com.weldaza.fma.views.fragments.helpers.ClassHeaderWithStaffHelper;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import kankan.wheel.widget.WheelView;

import timber.log.Timber;

/**
 * Acts as the click listener for its own options list and as the listener that the booking domain
 * object reports results to.
 */
public class ScheduleAppointmentDetailFragment extends FMAFragment implements AdapterView.OnItemClickListener,
		BookingAppointmentsViewDomain.BookingAppointmentsDomainListener {

    /**
     * Argument keys read in onCreate. When ARGS_APPOINTMENT is present it triggers an automatic
     * booking, and onCreate replaces it with a rebuilt schedule item.
     */
    public static final String ARGS_SCHEDULE_ITEM ="ScheduleAppointmentDetailFragment.ARGS_SCHEDULE_ITEM";
    public static final String ARGS_VISIT_ITEM ="ScheduleAppointmentDetailFragment.ARGS_VISIT_ITEM";
    public static final String ARGS_APPOINTMENT ="ScheduleAppointmentDetailFragment.ARGS_APPOINTMENT";

	/**
	 * Request code passed to the login activity when an anonymous user taps the button;
	 * onActivityResult matches on it.
	 */
	public static final int LOGIN_APPOINTMENT_BOOK = 47805;	
	
	/**
	 * These ids are compared with list positions in getDialogFragment, so they must match the row
	 * order built in setupOptionsList: row 1 is the start time and row 3 is the note.
	 */
	private static final int ADD_NOTE_DIALOG_ID = 3;
    private static final int START_TIME_DIALOG_ID = 1;	
	/**
	 * updateAppointmentData writes indexes 1, 2 and 3 of reservationList directly, so the list
	 * must hold at least four rows.
	 */
	private ReservationArrayAdapter listAdapter;
	private List<ReservationCellInfo> reservationList;	
	private EditTextFragmentDialog editTextDialog;	
	/**
	 * Built from times the first time the start-time row is tapped, then reused on later taps.
	 */
	private SimpleWheelDialogFragment startTimeItemsDialog;
	private ClassHeaderWithStaffHelper classHeader;
	private Button appointmentButton;	
	private BookingAppointmentsViewDomain mBookingAppointmentsViewDomain;
	private ScheduleItem scheduleItem;
	private CredentialsManager credentialsManager;
	/**
	 * Short time style in the default locale; every start and end time shown in the list goes
	 * through it.
	 */
	private final DateFormat formatter = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	private Visit visitItem;
	/**
	 * Candidate start times. They come from the appointment argument, from the visit, or from the
	 * server fetch. While the list is empty, updateAppointmentData falls back to the schedule
	 * item's own start.
	 */
	private List<Time> times = new ArrayList<Time>(); 
	/**
	 * The start time sent to bookAppointment, set by updateAppointmentData or by the wheel picker.
	 */
	private Date selectedStartTime;
	private String notes = "";	
	/**
	 * True only when an appointment was passed in; onResume uses it once and then clears it.
	 */
	private boolean autoSignUp = false;
	protected DialogHelper dialogHelper;
	
	 @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);    	    
		
		//if argument scheduleItem is available 
		Bundle args = getArguments();
	    if (args != null) {
	    	scheduleItem = (ScheduleItem)args.getSerializable(ARGS_SCHEDULE_ITEM);
	    	visitItem = (Visit)args.getSerializable(ARGS_VISIT_ITEM);	    	
	    	Appointment appointmentToSignUp =  (Appointment)args.getSerializable(ARGS_APPOINTMENT);
	    	// The presence of an appointment argument alone decides whether this screen books
	    	// automatically on resume.
	    	autoSignUp = (appointmentToSignUp != null);
	    	
	    	if (autoSignUp) {
	    		setupFragmentWithAppointment(appointmentToSignUp);
	    		// Swapping the appointment for the rebuilt schedule item means that a fragment
	    		// recreated from these arguments reads the schedule item and does not book a
	    		// second time.
	    		getArguments().remove(ARGS_APPOINTMENT);	    		
	    		getArguments().putSerializable(ARGS_SCHEDULE_ITEM, scheduleItem);
	    	}
   
	    }	    

		dialogHelper = new DialogHelper(getActivity());
		// Results of every request made through this object come back to this fragment's listener
		// methods.
		mBookingAppointmentsViewDomain = new BookingAppointmentsViewDomain(this, getFMAApplication().getCredentialsManager(), this);
	}
	    
	 @Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 credentialsManager = getFMAApplication().getCredentialsManager();
		 View v = inflater.inflate(R.layout.fragment_appointment_detail, container, false);

		 classHeader = new ClassHeaderWithStaffHelper(this, v);
		 
		 appointmentButton = (Button)v.findViewById(R.id.appointment_button);  
		 View classDetailBackground = v.findViewById(R.id.classDetailBackground);
		 // The background takes the text-background colour at 80% alpha (0.8f).
		 classDetailBackground.setBackgroundDrawable(new ColorDrawable(ColorHelper.adjustAlpha(getResources().getColor(R.color.classDetailTextBackground), 0.8f)));
		 appointmentButton.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {
				 onSignUpButtonClick();
			 }
		 });			 
		 
        //set button color to the success action color
        FMAButtonHelper.setButtonBackgroundColor(appointmentButton, getResources().getColor(R.color.successAction));

        GymSettings settings = null;

        if(credentialsManager.getGymInfo() != null){
            settings = credentialsManager.getGymInfo().getSettings();
        }

        // The button is hidden only when the settings explicitly return false. Missing gym info,
        // missing settings or a null flag all keep it visible.
        if(settings == null || settings.getAllowAppointmentsSignUp()==null || settings.getAllowAppointmentsSignUp()){
            appointmentButton.setVisibility(View.VISIBLE);
        }else{
            appointmentButton.setVisibility(View.GONE);
        }

		setupOptionsList(v);
		
		// Casts the host to MainNavigationActivity, so this fragment depends on that activity for
		// its action bar view, fragment results and back stack.
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();		
		activity.setActionBarCustomView(R.layout.schedule_detail_custom_navigation);
		IconTextView shareButton = (IconTextView) activity.getActionBarCustomView().findViewById(R.id.schedule_share);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareAppointment();
			}
		});
		return v;
	}
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();			
		switch (requestCode) {
            // After a successful login the menu tabs are refreshed and the booking is tried again.
            // A cancelled login, or any other request code, does nothing.
            case LOGIN_APPOINTMENT_BOOK: {
                if (resultCode == Activity.RESULT_OK) {
                    activity.updateMenuTabs();
                    onSignUpButtonClick();
                }
                break;
            }
            default:
                break;
		
		}
	}

	/**
	 * Builds a schedule item from an appointment. The end equals the start plus the session type's
	 * default length in minutes; for example, a length of 45 gives 45 × 60000 = 2,700,000 ms
	 * later. With no default length the end stays null. times then holds only the appointment's
	 * start.
	 */
	private void setupFragmentWithAppointment(Appointment appointment) {
		scheduleItem = new ScheduleItem();
		scheduleItem.setSessionType(appointment.getSessionType());
		scheduleItem.setStaff(appointment.getStaff());
		scheduleItem.setStartDateTime(appointment.getStartDateTime());
		scheduleItem.setLocation(appointment.getLocation());
				
		Date endTime = null;
		
		if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
			endTime = new Date(appointment.getStartDateTime().getTime() + scheduleItem.getSessionType().getDefaultTimeLength()*60000);
		}
		scheduleItem.setEndDateTime(endTime);
		
		notes = appointment.getNotes();			
	
		times = new ArrayList<>();
		Time time = new Time();
		time.setDateTime(appointment.getStartDateTime());
		times.add(time);		
	}

	/**
	 * Builds one row per string in the resource array: 0 location, 1 start time, 2 end time, 3
	 * note. Any further entry shows "Error". Only the start-time and note rows show an arrow,
	 * because only they open dialogs.
	 */
	private void setupOptionsList(View v) {
		ListView listView = (ListView) v.findViewById(android.R.id.list);
		
		reservationList = new ArrayList<ReservationCellInfo>();

		String[] reservationItems = getResources().getStringArray(R.array.appointment_detail_items);

		ReservationCellInfo info;
		for (int i=0; i<reservationItems.length; i++) {
			info = new ReservationCellInfo();
			info.setTitle(reservationItems[i]);
			String text;
            switch (i) {
                case 0:
                    text = scheduleItem.getLocation().getName();
                    break;
                case 1:
                    text = formatter.format(scheduleItem.getStartDateTime());
                    info.setShowArrow(true);
                    break;
                case 2:
                    text = scheduleItem.getEndDateTime() != null ? formatter.format(scheduleItem.getEndDateTime()) : "";
                    break;
                case 3:
                    text = "";
                    info.setShowArrow(true);//always show arrow for add note
                    if (notes != null && !"".equals(notes)) {
                        text = notes;
                    }
                    break;
                default:
                    text = "Error";
                    break;
            }
			info.setText(text);
		
			reservationList.add(info);
		}

		listAdapter = new ReservationArrayAdapter(getActivity(), reservationList);
		listView.setAdapter(listAdapter);		
		listView.setOnItemClickListener(this);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions with no matching dialog id, such as location and end time, return null, so
        // tapping them does nothing.
        DialogFragment df = getDialogFragment(position);

        if (df != null) {
        	DialogHelper.showFragmentDialog(getActivity(), df);    
        }
	}
	
	private DialogFragment getDialogFragment(int id) {

        // This local shadows the field of the same name; the method returns either the cached
        // wheel dialog or the cached note dialog.
        DialogFragment startTimeItemsDialog = null;
        switch (id) {
            case START_TIME_DIALOG_ID:

                if (this.startTimeItemsDialog == null) {
                    List<String> list = new ArrayList<String>();
                    for (Time time : times) {
                        list.add(formatter.format(time.getDateTime()));
                    }

                    this.startTimeItemsDialog = SimpleWheelDialogFragment.newInstance(R.string.appointment_start_time_selector_title,
                            list, startTimeValueChangeListener);
                }
                startTimeItemsDialog = this.startTimeItemsDialog;
                break;
            case ADD_NOTE_DIALOG_ID:

                if (editTextDialog == null) {
                    editTextDialog = EditTextFragmentDialog.newInstance(R.string.appointment_notes, notes, editTextDiologListener);
                }
                // The note dialog is reused, so its text is reset to the current notes each time
                // before it is shown.
                editTextDialog.setInputText(notes);
                startTimeItemsDialog = editTextDialog;
                break;
        }

        return startTimeItemsDialog;
	}
	
	@Override
	public void onResume() {		
		super.onResume();
			
		// The data is refreshed first so the header and list are current before any booking or
		// fetch begins.
		updateAppointmentData();		
		
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();			
		// FRAGMENT_SUCCESS is a result value left on the activity by another screen; it is reset to
		// RESULT_CANCELED first so the booking runs only once.
		if (activity.getFragmentResult() == MainNavigationActivity.FRAGMENT_SUCCESS) {			
			// FRAGMENT_SUCCESS takes precedence over autoSignUp; in that case the autoSignUp flag
			// stays set.
			activity.setFragmentResult(Activity.RESULT_CANCELED);
			onSignUpButtonClick();
		} else {			
			if (autoSignUp) {
				// Clearing the flag before booking means a later resume fetches times instead of
				// booking again.
				autoSignUp = false;
				onSignUpButtonClick();
			} else {
				asyncGetActiveSessionTimes();
			}
		}
	}
		
	@Override
	public void onPause() {
		super.onPause();
		// Any progress dialog is closed and the action bar view added in onCreateView is hidden,
		// so neither stays on screen after this fragment pauses.
		dialogHelper.hideModalProgressDialog();
		MainNavigationActivity activity = (MainNavigationActivity) getActivity();		
		activity.hideActionBarCustomView();		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
	}
	
	/**
	 * Works out the displayed start and end and stores the chosen start in selectedStartTime. If
	 * times is empty, the schedule's start and end are used. With a visit, the first time and the
	 * visit's end are used. If a different start was picked, the end is that start plus the
	 * default length. Otherwise the first time is used. Example: times are 10:00 and 10:30 with a
	 * 30-minute length. The first pass gives 10:00 to 10:30, and picking 10:30 gives 10:30 to
	 * 11:00.
	 */
	private void updateAppointmentData() {	
		
		CredentialsManager manager = CredentialsManager.getInstance(getActivity());
		final GymSettings settings = manager.getGymInfo().getSettings();
		
		String startTime ;
		String endTime;
		Date endTimeDate = scheduleItem.getEndDateTime();  

		//update time		
		if (times.isEmpty()) {
			startTime = formatter.format(scheduleItem.getStartDateTime());
			selectedStartTime = scheduleItem.getStartDateTime();			
		} else {
			if (visitItem != null) {
				selectedStartTime = times.get(0).getDateTime();
				startTime = formatter.format(times.get(0).getDateTime());
				endTimeDate =  visitItem.getEndDateTime();
				
			} else if (selectedStartTime != null && selectedStartTime != scheduleItem.getStartDateTime()) {
				startTime = formatter.format(selectedStartTime);
				if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
					endTimeDate = new Date (selectedStartTime.getTime() + scheduleItem.getSessionType().getDefaultTimeLength()*60000);
				}				
			} else {					
				selectedStartTime = times.get(0).getDateTime();
				startTime = formatter.format(times.get(0).getDateTime());
				if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
					endTimeDate = new Date(times.get(0).getDateTime().getTime() + scheduleItem.getSessionType().getDefaultTimeLength()*60000);
				}					
			}
		}

		classHeader.setupWithScheduleItem(scheduleItem, settings, selectedStartTime, endTimeDate);

		// Only rows 1 to 3 are rewritten here; the location row keeps the text set in
		// setupOptionsList.
		ReservationCellInfo info = reservationList.get(1);
		info.setText(startTime);		
        endTime = endTimeDate != null ? formatter.format(endTimeDate) : "";
		info = reservationList.get(2);
		info.setText(endTime);	
		
		String note = "";
		if (notes != null && !"".equals(notes)) {
			note = notes;
		}
		
		info = reservationList.get(3);
		info.setText(note);		
		listAdapter.notifyDataSetChanged();

		//update the button label
		if (visitItem != null) {
			appointmentButton.setText(R.string.appointment_cancel);
			FMAButtonHelper.setButtonBackgroundColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.cancelAction));
		} else {
			LocationMBOSettings mboSettings = credentialsManager.getMBOSettings();
			if (mboSettings != null && mboSettings.getApptDirectConfirm()) { 
				appointmentButton.setText(R.string.appointment_book_appointment);			
			} else {
				appointmentButton.setText(R.string.appointment_request_appointment);
			}		
			FMAButtonHelper.setButtonBackgroundColor(appointmentButton, ContextCompat.getColor(getContext(), R.color.successAction));
		}		
	}
		
	/**
	 * Anonymous users are sent to log in first, and the result comes back through
	 * onActivityResult, which calls this method again. With a visit the user is asked to confirm a
	 * cancel. Otherwise the booking is sent with selectedStartTime and notes while a progress
	 * dialog shows.
	 */
	protected void onSignUpButtonClick() {

		if (credentialsManager.isAnonymousUser()) {
			NavigationActivityHelper.startAuthenticationActivityForResult(this, LOGIN_APPOINTMENT_BOOK);
		} else if (visitItem != null) {
			cancelAppointment();	
		} else {			
			dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
			mBookingAppointmentsViewDomain.bookAppointment(scheduleItem, selectedStartTime, notes);
		} 
	}		
	
	/**
	 * Only the positive button resends the activation link. The progress dialog stays up until
	 * either callback closes it and shows the outcome.
	 */
	private void showNotVerifiedDialog() {
		dialogHelper.hideModalProgressDialog();
		dialogHelper.showUserNotVerifiedDialog(new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialogHelper.showModalProgressDialog();
					mBookingAppointmentsViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {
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
	
	/**
	 * Nothing is sent unless the user confirms with the positive button. The outcome arrives in
	 * appointmentCancelSuccess or appointmentCancelError.
	 */
	private void cancelAppointment() {
		String title = Application.getInstance().getString(R.string.dialog_attention_title);
		String message = getString(R.string.appointment_cancel_confirmation_message, scheduleItem.getSessionType().getName());		
		
		dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					dialogHelper.showModalProgressDialog(R.string.progress_dialog_processing_message);
					mBookingAppointmentsViewDomain.cancelAppointment(visitItem);
				}
			}
		}); 	
	}
	
	/**
	 * Without a visit, the start times are requested from the server and arrive in
	 * appointmentsGetSessionTimesSuccess. With a visit, no request is made: the visit's start is
	 * the only time, and the screen refreshes right away.
	 */
	private void asyncGetActiveSessionTimes() {
		if (visitItem == null) {
			dialogHelper.showModalProgressDialog();
			mBookingAppointmentsViewDomain.getActiveSessionTimes(scheduleItem);
		} else {
			times = new ArrayList<>();
			Time time = new Time();
			time.setDateTime(visitItem.getStartDateTime());
			times.add(time);
			updateAppointmentData();
		}
	}	

	private void shareAppointment() {
		startActivity(ShareIntentHelper.createShareIntent(getActivity(), credentialsManager, ""));
	}	
	
	/**
	 * Both paths hide the progress dialog. A VolleyError shows the connection error dialog, and
	 * any other exception goes to the general error dialog.
	 */
	@Override
	public void bookingFinishedWithErrors(Exception exception) {
		Timber.d("BookingError: " + exception);
		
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

	/**
	 * Saves the entered text as notes and refreshes row 3. The new notes are sent with the next
	 * booking.
	 */
	private EditTextFragmentDialog.EditTextFragmentDialogListener editTextDiologListener = new EditTextFragmentDialog.EditTextFragmentDialogListener() {		
		@Override
		public void onFinishEditTextFragmentDialog(String inputText) {
			notes = inputText;				
			updateAppointmentData();
		}
	};
	
	private SimpleWheelDialogFragment.OnSimpleValueWheelChangedListener startTimeValueChangeListener = new SimpleWheelDialogFragment.OnSimpleValueWheelChangedListener() {
        @Override
        public void onSingleValueChanged(WheelView wheel, String selectedValue, int position) {
            selectedStartTime = times.get(position).getDateTime();
            updateAppointmentData();
        }
    };

	/**
	 * Keeps each returned time of day but moves it onto the schedule item's day in the default
	 * time zone. For example, 14:30 on any other date becomes 14:30 on the schedule's day. The
	 * single Calendar is reused, because setTime resets it for each entry. The Time objects are
	 * changed in place and then replace times.
	 */
	@Override
	public void appointmentsGetSessionTimesSuccess(List<Time> times) {	
		Calendar c = Calendar.getInstance();		
		Date dateFromSchedule = scheduleItem.getStartDateTime();
		Calendar scheduleDay = new GregorianCalendar();
		scheduleDay.setTime(dateFromSchedule);
		
		for (Time time : times) {
			Date d = time.getDateTime();
			c.setTime(d);
			c.set(Calendar.YEAR, scheduleDay.get(Calendar.YEAR));
			c.set(Calendar.MONTH, scheduleDay.get(Calendar.MONTH));
			c.set(Calendar.DATE, scheduleDay.get(Calendar.DATE));	
			time.setDateTime(c.getTime());
		}
		this.times = times;		
		updateAppointmentData();
		// The progress dialog is hidden only after the list and header have been refreshed.
		dialogHelper.hideModalProgressDialog();
	}
	
	@Override
	public void appointmentsGetSessionTimesError(Exception error) {
		dialogHelper.hideModalProgressDialog();
		dialogHelper.showConnectionErrorDialog();
	}
	
	/**
	 * Removes a calendar entry matching the session name and the schedule item's start and end.
	 * When that step's dialog is dismissed, a success dialog appears, and closing it leaves this
	 * screen.
	 */
	@Override
	public void appointmentCancelSuccess(Appointment appointment) {
		dialogHelper.hideModalProgressDialog();
		
		final CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
		cData.setTitle(scheduleItem.getSessionType().getName());
		cData.setStartTime(scheduleItem.getStartDateTime());
		cData.setEndTime(scheduleItem.getEndDateTime());        
        
		List<CalendarHelper.CalendarData> calendarList = new ArrayList<CalendarHelper.CalendarData>();
		calendarList.add(cData);
		
		CalendarHelper.removeClassesFromoCalendar (calendarList, getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialogHelper.showSuccessDialog(R.string.dialog_success_title, R.string.dialog_appointment_has_been_canceled_message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                    }
                });
            }
        });
	}

	/**
	 * Shows a success dialog with close and add-reminder labels plus a share action. The positive
	 * button adds the appointment to the calendar and then leaves the screen. The neutral button
	 * leaves at once. Any other button does nothing here.
	 */
	@Override
	public void appointmentBookingSucccess(final Appointment appointment) {
		dialogHelper.hideModalProgressDialog();		
		
		String message = getString(R.string.appointment_book_success, scheduleItem.getSessionType().getName());
		String addCalendarButtonLabel = getString(R.string.booking_add_reminder);
		SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(getString(R.string.close), addCalendarButtonLabel, null);
		
		String title = getString(R.string.dialog_success_title);
		
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        final CalendarHelper.CalendarData cData = new CalendarHelper.CalendarData();
                        cData.setTitle(appointment.getSessionType().getName());
                        // The calendar location joins the two address lines with a comma, for
                        // example "address, address2".
                        String location = String.format("%s, %s", appointment.getLocation().getAddress(), appointment.getLocation().getAddress2());
                        cData.setLocation(location);
                        cData.setStartTime(appointment.getStartDateTime());
                        cData.setEndTime(appointment.getEndDateTime());

                        List<CalendarHelper.CalendarData> calendarList = new ArrayList<CalendarHelper.CalendarData>();
                        calendarList.add(cData);

                        CalendarHelper.addClassesToCalendar(calendarList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ((MainNavigationActivity) getActivity()).popFragmentStack();
                            }
                        }, getActivity());
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        ((MainNavigationActivity) getActivity()).popFragmentStack();
                        break;
                }
            }
        };
		
		EngageDialog.OnShareButtonClickListener shareButtonListener = new EngageDialog.OnShareButtonClickListener() {
			@Override
			public void onShareButtonClick(DialogInterface d) {
				shareAppointment();
			}
		};
		
		dialogHelper.showSuccessDialog(title, message, buttonLabels, listener, shareButtonListener);
	}	
	
	@Override
	public void appointmentCancelError(Exception error) {
		dialogHelper.hideModalProgressDialog();
		dialogHelper.showErrorDialog(error);
	}
	
	/**
	 * When the booking needs payment, the buy-services screen is pushed with the appointment under
	 * its argument key. The variant opened depends on whether web payments are enabled for the
	 * selected gym.
	 */
	@Override
	public void appointmentHasNoPayments(Appointment appointment) {
		dialogHelper.hideModalProgressDialog();
		
		Bundle args = new Bundle();
		args.putSerializable("BuyServicesFragment.ARG_APPOINTMENT", appointment);
		Fragment buyServices = NavigationActivityHelper.getBuyServicesFragment(args, getFMAApplication().isWebPaymentsEnabledForSelectedGym());
		((MainNavigationActivity)getActivity()).addFragmentToStack(buyServices);		
	}

	/**
	 * Hides the progress dialog and offers to resend the activation link via
	 * showNotVerifiedDialog.
	 */
	@Override
	public void userIsNotVerified() {
		showNotVerifiedDialog();
	}
}
