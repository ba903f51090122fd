/*
 * Enrols the signed-in client in a scheduled class and reports the outcome through
 * BookingEnrollmentsDomainListener. bookEnrollments chooses a forward date and builds the
 * enrollment request, then calls the base class's startFetchingInfo. proceedWithBooking executes
 * the held request, or reports a retry error when none is held. Pausing cancels the pending
 * request and clears it.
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
import com.weldaza.fma.model.AddClientsToEnrollmentsResponse;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToEnrollmentsRequest;

import java.util.Calendar;
import java.util.Date;

public class BookingEnrollmentsViewDomain extends AbstractBookingViewDomain<AddClientsToEnrollmentsResponse, BookingEnrollmentsViewDomain.BookingEnrollmentsDomainListener> {
    /**
     * Built in asyncAddClientsToEnrollment, executed in proceedWithBooking, and set to null on
     * error or pause.
     */
    private AsyncAddClientsToEnrollmentsRequest asyncAddClientsToEnrollmentRequest;

    public BookingEnrollmentsViewDomain(Activity pActivity, CredentialsManager credMgr, BookingEnrollmentsDomainListener listener)
    {
        super(pActivity, credMgr, listener);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Clearing the field after cancelling means a later proceedWithBooking reports the retry
        // error instead of re-running a cancelled request.
        if(asyncAddClientsToEnrollmentRequest != null){
            asyncAddClientsToEnrollmentRequest.cancel();
            asyncAddClientsToEnrollmentRequest = null;
        }
    }

    public BookingEnrollmentsViewDomain(Fragment pFragment, CredentialsManager credMgr, BookingEnrollmentsDomainListener listener) {
        super(pFragment, credMgr, listener);
    }

    @Override
    protected void proceedWithBooking() {
        if (asyncAddClientsToEnrollmentRequest != null) {
            asyncAddClientsToEnrollmentRequest.execute();
        } else if (getListener() != null) {
            ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.retry));
            getListener().bookingFinishedWithErrors(error);
        }
    }

    /**
     * The forward date is today when the class has already started, and null when it starts later.
     * For a class starting tomorrow, null is sent; for one that began last week, today's date is
     * sent.
     */
    public void bookEnrollments(final ClassSchedule data) {
        Calendar calendarToday = Calendar.getInstance();
        Calendar calendarData = Calendar.getInstance();
        calendarData.setTime(data.getStartDate());
        Date sendDate = calendarToday.getTime();
        // Calendar.before compares full timestamps, so a class starting later today also sends
        // null.
        if (calendarToday.before(calendarData)) {
            sendDate = null;
        }

        asyncAddClientsToEnrollment(data, sendDate);
    }


    /**
     * Builds the request but does not execute it. Execution waits for proceedWithBooking, reached
     * after startFetchingInfo.
     */
    protected void asyncAddClientsToEnrollment(final ClassSchedule classSchedule, Date dateForward) {

        SharedPreferences preference = PreferenceManager
				.getDefaultSharedPreferences(Application.getInstance());
		String prefCalendarReminder = Application.getInstance().getString(
				R.string.preference_key_email_confirmation);
		// The email confirmation preference defaults to true when unset.
		boolean sendEmailPreference = preference.getBoolean(prefCalendarReminder,true);
    	
    	asyncAddClientsToEnrollmentRequest = new AsyncAddClientsToEnrollmentsRequest(classSchedule.getId(),dateForward,sendEmailPreference, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                asyncAddClientsToEnrollmentRequest = null;
                if (getListener() != null) {
                    getListener().bookingFinishedWithErrors(error);
                }
            }
        }, new Response.Listener<AddClientsToEnrollmentsResponse>() {

            @Override
            public void onResponse(AddClientsToEnrollmentsResponse response)
            {
            	// The field is not cleared on success, so the listener receives both the booked
            	// schedule and the raw response.
            	if (getListener() != null) {
                    getListener().bookingEnrollmentFinishedSuccessfully(classSchedule, response);
                }
            }
        });
        startFetchingInfo();
    }


    public static interface BookingEnrollmentsDomainListener extends BookingViewDomainListener {
        void bookingEnrollmentFinishedSuccessfully(ClassSchedule classSchedule, AddClientsToEnrollmentsResponse response);
    }
}
