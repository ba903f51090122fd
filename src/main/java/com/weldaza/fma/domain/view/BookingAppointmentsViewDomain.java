/*
 * Drives the appointment flows of a booking screen: booking a slot, cancelling a visit and listing
 * the open session times for a schedule item, each reported back through
 * BookingAppointmentsDomainListener. Booking runs in two steps: bookAppointment prepares a
 * resources request and calls the base class's startFetchingInfo. proceedWithBooking later
 * executes that request, and its response passes the first resource found into the add/update
 * appointment request. Each request kind lives in its own field, which pause cancels and which
 * error callbacks clear to null. Booking and cancelling both read the email confirmation
 * preference and log a Flurry event with the server status.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateAppointmentsResponse;
import com.weldaza.fma.model.Appointment;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GetResourcesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateAppointmentsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetActiveSessionTimesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetResourcesRequest;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.MBAuth;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class BookingAppointmentsViewDomain extends AbstractBookingViewDomain<AddOrUpdateAppointmentsResponse, BookingAppointmentsViewDomain.BookingAppointmentsDomainListener>
{
    /**
     * Latest add/update request, used both for booking and for cancelling, so starting either one
     * replaces the other.
     */
    private AsyncAddOrUpdateAppointmentsRequest asyncAddOrUpdateAppointmentsRequest;
    private AsyncGetActiveSessionTimesRequest asyncGetActiveSessionTimesRequest;
    /**
     * Built by createRequestForGetResources but only executed later, in proceedWithBooking; set to
     * null once its response or error arrives.
     */
    private AsyncGetResourcesRequest asyncGetResourcesRequest;

    public BookingAppointmentsViewDomain(Activity pActivity, CredentialsManager credMgr, BookingAppointmentsDomainListener listener)
    {
        super(pActivity, credMgr, listener);
    }

    public BookingAppointmentsViewDomain(Fragment pFragment, CredentialsManager credMgr, BookingAppointmentsDomainListener listener)
    {
        super(pFragment, credMgr, listener);
    }

    /**
     * Cancels whichever of the three requests is still held, after the base class has paused. The
     * fields themselves are left set.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (asyncAddOrUpdateAppointmentsRequest != null) {
            asyncAddOrUpdateAppointmentsRequest.cancel();
        }
        if (asyncGetActiveSessionTimesRequest != null) {
            asyncGetActiveSessionTimesRequest.cancel();
        }
        if (asyncGetResourcesRequest != null) {
            asyncGetResourcesRequest.cancel();
        }
    }

    /**
     * Runs the prepared resources request. If it is null (never prepared, or already answered or
     * failed), the listener gets a retry error instead.
     */
    @Override
    protected void proceedWithBooking() {
        if (asyncGetResourcesRequest != null) {
            asyncGetResourcesRequest.execute();
        } else if (getListener() != null) {
            ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.retry));
            getListener().bookingFinishedWithErrors(error);
        }
    }
    
    public void cancelAppointment(Visit visitItem) {
        cancelAppointmentsRequest(visitItem.getAppointmentID(),false);
    }
    		
    /**
     * Cancels with the given late-cancel flag. The public entry point always passes false.
     */
    private void cancelAppointmentsRequest(final Integer appointmentID, final Boolean isLateCancel)
    {
        // Any earlier add/update request, whether a booking or a cancel, is cancelled before the
        // field is overwritten.
        if (asyncAddOrUpdateAppointmentsRequest != null)
            asyncAddOrUpdateAppointmentsRequest.cancel();


		SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(Application.getInstance());
		String prefCalendarReminder = Application.getInstance().getString(
				R.string.preference_key_email_confirmation);
		// When the user has never set the email confirmation preference, the default is true, so
		// emails are requested.
		boolean sendEmailPreference = preference.getBoolean(prefCalendarReminder,true);
		
		
        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest(appointmentID,
        		isLateCancel,sendEmailPreference, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                asyncAddOrUpdateAppointmentsRequest = null;
                if (getListener() != null) {
                    getListener().appointmentCancelError(error);
                }
            }
        }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {

            @Override
            public void onResponse(AddOrUpdateAppointmentsResponse response) {
            	// Flurry parameters gather the client, appointment, late-cancel flag and server
            	// status. An error message is added only on failure, and the event is logged for
            	// both outcomes.
            	Map<String, String> parameters = Application.getInstance().getFlurryParameters();
            	parameters.put("clientID",String.valueOf(MBAuth.getUser().getId()));
            	parameters.put("appointmentID", String.valueOf(appointmentID));
            	parameters.put("isLateCancel", String.valueOf(isLateCancel));
            	parameters.put("API response Status", response.getStatus());
              	if (response.isSuccess()) {
            		if (getListener() != null) {
                        getListener().appointmentCancelSuccess(response.getAppointment());
                    }
            	} else {
            		int humanizedError = response.getHumanizedMessageResource();
					// The name fills the placeholder of the humanized message. It becomes an empty
					// string if the response has no appointment or the appointment has no session
					// type.
					String s = response.getAppointment() != null ? (response.getAppointment().getSessionType() != null ? response.getAppointment().getSessionType().getName() : "") : "";
					String message = Application.getInstance().getString(humanizedError,s);
                    ApplicationException exception = new ApplicationException(message);
                	parameters.put("ErrorMessage", message);
                	if (getListener() != null) {
                        getListener().appointmentCancelError(exception);
                    }
            	}
            	
            	FlurryAgent.logEvent("AddOrUpdateAppointmentsCancel", parameters);
				
            }
        });

        asyncAddOrUpdateAppointmentsRequest.execute();
    	
    }
    /**
     * Asks the server for the open times of the item's session type, between its start and its
     * bookable end. A repeated call cancels the previous query first.
     */
    public void getActiveSessionTimes(ScheduleItem scheduleItem)
    {
        if (asyncGetActiveSessionTimesRequest != null)
            asyncGetActiveSessionTimesRequest.cancel();

        Integer sessionTypeID = scheduleItem.getSessionType().getId();
        Date fromDate = scheduleItem.getStartDateTime();
        Date toDate = scheduleItem.getBookableEndDateTime();
        asyncGetActiveSessionTimesRequest = new AsyncGetActiveSessionTimesRequest(sessionTypeID,fromDate,toDate, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                asyncGetActiveSessionTimesRequest = null;
                if (getListener() != null) {
                    getListener().appointmentsGetSessionTimesError(error);
                }
            }
        }, new Response.Listener<GetActiveSessionTimesResponse>() {

            @Override
            public void onResponse(GetActiveSessionTimesResponse response)
            {
                if (getListener() != null) {
                    getListener().appointmentsGetSessionTimesSuccess(response.getTimes());
                }
            }
        });

        asyncGetActiveSessionTimesRequest.execute();
    	
    }
    /**
     * Sends the actual booking. Despite sharing the field's name, this is a method. resourceID may
     * be null when no resource was found.
     */
    protected void asyncAddOrUpdateAppointmentsRequest(final ScheduleItem scheduleItem, Integer resourceID, final Date selectedStartTime, final String notes)
    {
    	final Long staffID = scheduleItem.getStaff().getId();
    	final Integer sessionTypeID = scheduleItem.getSessionType().getId();
    	
    	SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(Application.getInstance());
		String prefCalendarReminder = Application.getInstance().getString(
				R.string.preference_key_email_confirmation);
		boolean sendEmailPreference = preference.getBoolean(prefCalendarReminder, true);
    	Integer integer;
		// The location comes from the schedule item when it has one; otherwise the gym credentials
		// supply it.
		if(scheduleItem.getLocation() != null){
			integer = scheduleItem.getLocation().getId();
		} else{
			// Fall back to the gym's configured location
			integer = Integer.valueOf(CredentialsManager.getInstance(Application.getInstance()).getGymCredentials().getLocationid());
		}
        asyncAddOrUpdateAppointmentsRequest = new AsyncAddOrUpdateAppointmentsRequest(integer ,staffID, resourceID,
        		sessionTypeID, selectedStartTime, notes,sendEmailPreference,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        asyncAddOrUpdateAppointmentsRequest = null;
                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(error);
                        }
                    }
                }, new Response.Listener<AddOrUpdateAppointmentsResponse>() {

            @Override
            public void onResponse(AddOrUpdateAppointmentsResponse response) {
                // The field is cleared before handling, so a later proceedWithBooking without a
                // new bookAppointment reports the retry error.
                asyncAddOrUpdateAppointmentsRequest = null;
            	Map<String, String> parameters = Application.getInstance().getFlurryParameters();
            	parameters.put("clientID",String.valueOf(MBAuth.getUser().getId()));
            	parameters.put("staffID", String.valueOf(staffID));
            	parameters.put("sessionTypeID", String.valueOf(sessionTypeID));
            	parameters.put("startDateTime", selectedStartTime.toString());
            	parameters.put("API response Status", response.getStatus());
            	// On failure, the humanized message resource picks the branch. No-payment may
            	// offer a purchase; default and invalid-time build their specific messages; any
            	// other resource is shown as-is.
            	if (response.isSuccess()) {
                    if (getListener() != null) {
                        getListener().appointmentBookingSucccess(response.getAppointment());
                    }
            	} else {
            		parameters.put("ErrorMessage", response.getMessage());
            		int messageResource = response.getHumanizedMessageResource();
                    // No-payment case. If the gym settings enable the buy-services tab, the
                    // listener gets a fresh Appointment rebuilt from the item and chosen time so
                    // the purchase can resume booking. Otherwise, or when gym info or settings are
                    // missing, it falls back to the default error text.
                    if (messageResource == R.string.appointment_no_payment) {
						GymSettings settings = null;
						if ((CredentialsManager.getInstance(Application.getInstance()).getGymInfo()) != null) {
							settings = CredentialsManager.getInstance(Application.getInstance()).getGymInfo().getSettings();
						}
						boolean buyServicesTabEnabled = false;
						if(settings != null){
							buyServicesTabEnabled = settings.getEnableBuyServicesTab();
						}
						Appointment appoinmentToBook = new Appointment();
						appoinmentToBook.setSessionType(scheduleItem.getSessionType());
						appoinmentToBook.setStaff(scheduleItem.getStaff());
						appoinmentToBook.setStartDateTime(selectedStartTime);
						appoinmentToBook.setNotes(notes);
						appoinmentToBook.setLocation(scheduleItem.getLocation());

						if (getListener() != null) {
							if( buyServicesTabEnabled ) {
								getListener().appointmentHasNoPayments(appoinmentToBook);
							} else {
								String msg = Application.getInstance().getString(R.string.appointment_error_default, scheduleItem.getSessionType().getName(), response.getErrorString());
								ApplicationException exception = new ApplicationException(msg);
								getListener().bookingFinishedWithErrors(exception);
							}
						}
                    } else if (messageResource == R.string.appointment_error_default) {
                        // The default message is formatted with the session type name and the
                        // server's error string.
                        String msg = Application.getInstance().getString(R.string.appointment_error_default, scheduleItem.getSessionType().getName(), response.getErrorString());
                        ApplicationException error = new ApplicationException(msg);
                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(error);
                        }
                    } else if (messageResource == R.string.appointment_invalid_time) {
                        String msg = Application.getInstance().getString(R.string.appointment_invalid_time);
                        ApplicationException error = new ApplicationException(msg);
                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(error);
                        }
                    } else {
                        String msg = Application.getInstance().getString(messageResource);
                        ApplicationException error = new ApplicationException(msg);
                        if (getListener() != null) {
                            getListener().bookingFinishedWithErrors(error);
                        }
                    }
            	}
            	FlurryAgent.logEvent("AddOrUpdateAppointments", parameters);
            }
        });

        asyncAddOrUpdateAppointmentsRequest.execute();
    }
    
    /**
     * Prepares the resources request without executing it, then hands control to the base class's
     * startFetchingInfo.
     */
    public void bookAppointment(final ScheduleItem scheduleItem, final Date selectedStartTime, final String notes)
    {
        createRequestForGetResources(scheduleItem, selectedStartTime, notes);
        startFetchingInfo();
    }

    private void createRequestForGetResources(final ScheduleItem scheduleItem, final Date selectedStartTime, final String notes) {
        Integer sessionTypeID = scheduleItem.getSessionType().getId();
        Date selectedEndDateTime = scheduleItem.getEndDateTime();
        // The end time is the item's end unless the session type has a default length in minutes.
        // For example, a 45-minute length gives start plus 45 × 60000 = 2,700,000 ms.
        if (scheduleItem.getSessionType().getDefaultTimeLength() != null) {
            selectedEndDateTime = new Date(selectedStartTime.getTime() + 60000 * scheduleItem.getSessionType().getDefaultTimeLength());
        }
        asyncGetResourcesRequest = new AsyncGetResourcesRequest(selectedStartTime, selectedEndDateTime, sessionTypeID, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                asyncGetResourcesRequest = null;
                if (getListener() != null) {
                    getListener().bookingFinishedWithErrors(error);
                }
            }
        }, new Response.Listener<GetResourcesResponse>() {

            @Override
            public void onResponse(GetResourcesResponse response) {
                asyncGetResourcesRequest = null;
                Integer resourceID = null;
                // Only the first resource returned is used. An empty list books with a null
                // resource ID rather than failing.
                if (response.getResources().size() > 0) {
                    resourceID = response.getResources().get(0).getId();
                }
                asyncAddOrUpdateAppointmentsRequest(scheduleItem, resourceID, selectedStartTime, notes);
            }
        });
    }

    /**
     * Success and failure callbacks for booking, cancelling and session-time lookups. Generic
     * booking errors come through the inherited bookingFinishedWithErrors.
     */
    public static interface BookingAppointmentsDomainListener extends BookingViewDomainListener {
        void appointmentBookingSucccess(Appointment appointment);
        void appointmentCancelError(Exception error);;
        void appointmentHasNoPayments(Appointment appoinmentToBook);;
        void appointmentCancelSuccess(Appointment appointment);
        void appointmentsGetSessionTimesError(Exception error);
        void appointmentsGetSessionTimesSuccess(List<Time> times);
    }
}
