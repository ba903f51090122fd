/*
 * Books fitness classes and runs the related class operations for a screen: standard and
 * cross-regional booking, waitlist add and removal, cancellation, class and schedule lookups,
 * visit check-in and recurring booking. Booking takes two steps: bookClasses or
 * bookCrossRegionalClass stores what to book and calls the inherited startFetchingInfo, and
 * executeBooking later sends whichever booking was stored. The overridden proceedWithBooking hook
 * does not book anything; it only tells the listener that the user is verified. Each network call
 * is held in a field so that a newer call or onPause can cancel it. Most callbacks clear their
 * field before they notify the listener. getRecurringDates turns a repeat pattern into exact start
 * times with zeroed seconds, the same form isClassDataInSelectedRecurrentPeriod compares against
 * when asyncGetClassesWithDescriptionId picks classes to book.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddClientsToClassesResponse;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetClassScheduleResponse;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.UpdateClientVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncAddClientsToClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncUpdateClientVisitsRequest;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.FavoriteClass;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The first type argument is the response type of a standard booking. The second is the listener
 * type that receives every callback in this class.
 */
public class BookingClassesViewDomain extends AbstractBookingViewDomain<AddClientsToClassesResponse, BookingClassesViewDomain.BookingClassesDomainListener> {

	/**
	 * Built by bookClasses but not executed there. executeBooking sends it later, and while it is
	 * non-null it takes priority over a pending cross-regional booking.
	 */
	private AsyncAddClientsToClassesRequest asyncAddClientsToClassesRequest;
	private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
	private AsyncGetClassesRequest asyncGetClassesRequest;
	private AsyncGetClassScheduleRequest asyncGetClassScheduleRequest;
	private AsyncGetClientScheduleRequest mAsyncGetClientScheduleRequest;
	private AsyncUpdateClientVisitsRequest mAsyncUpdateClientVisitsRequest;
	private GsonRequest<FavoriteClass[]> getClassRequest;
	private GsonRequest<Void> removeWaitlistRequest;
	private GsonRequest<Void> addClientToClassesRequest;
	private GsonRequest<Void> asyncRemoveWaitlistRequest;
	private GsonRequest<Void> removeClientFromClassRequest;
	private GsonRequest<ClassPaymentStatus> getPaymentStatusRequest;
	/**
	 * A non-null value marks a pending cross-regional booking that executeBooking will send. Both
	 * success and error callbacks reset it to null.
	 */
	private Integer crossRegionalClassID;
	/**
	 * Chooses the waitlist call over the direct add call for the pending cross-regional class. It
	 * is reset to false together with crossRegionalClassID.
	 */
	private boolean crossRegionalIsWaitlist;

	public BookingClassesViewDomain(@NonNull Activity activity, @NonNull CredentialsManager credentialsManager, @NonNull BookingClassesDomainListener listener) {
		super(activity, credentialsManager, listener);
	}

	public BookingClassesViewDomain(@NonNull Fragment fragment, @NonNull CredentialsManager credentialsManager, @NonNull BookingClassesDomainListener listener) {
		super(fragment, credentialsManager, listener);
	}

	@Override
	protected void proceedWithBooking() {
		if (getListener() != null) {
			getListener().subscriberUserVerified();
		}
	}

	/**
	 * Branch order matters. A standard request prepared by bookClasses wins first, then a
	 * cross-regional class ID. With neither set, for example after onPause dropped the prepared
	 * request, the listener gets a retry error.
	 */
	public void executeBooking() {
		if (asyncAddClientsToClassesRequest != null) {
			asyncAddClientsToClassesRequest.execute();
		} else if (crossRegionalClassID != null) {
			String siteID = getCredentialsManager().getGymCredentials().getSiteid();
			if (crossRegionalIsWaitlist) {
				addClientToClassesRequest = MbDataService.getServiceInstance().loadClassService().addClientToWaitlist(siteID, crossRegionalClassID, new Response.Listener<Void>() {
					@Override
					public void onResponse(Void response) {
						// The ID is copied before the fields are reset, because the listener needs
						// it after crossRegionalClassID becomes null. It is unboxed into the
						// listener's long parameter.
						final Integer classID = crossRegionalClassID;
						addClientToClassesRequest = null;
						crossRegionalClassID = null;
						crossRegionalIsWaitlist = false;
						if (getListener() != null) {
							getListener().waitlistCrossRegionalClassesFinished(classID);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// State is cleared before the listener is notified, so the listener can
						// start a fresh booking from inside the callback.
						crossRegionalClassID = null;
						crossRegionalIsWaitlist = false;
						addClientToClassesRequest = null;
						if (getListener() != null) {
							getListener().bookingFinishedWithErrors(error);
						}
					}
				});
			} else {
				addClientToClassesRequest = MbDataService.getServiceInstance().loadClassService().addClientToClass(siteID, crossRegionalClassID, new Response.Listener<Void>() {
					@Override
					public void onResponse(Void response) {
						final Integer classID = crossRegionalClassID;
						addClientToClassesRequest = null;
						crossRegionalClassID = null;
						crossRegionalIsWaitlist = false;
						if (getListener() != null) {
							getListener().bookCrossRegionalClassesFinished(classID);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						addClientToClassesRequest = null;
						crossRegionalClassID = null;
						crossRegionalIsWaitlist = false;
						if (getListener() != null) {
							getListener().bookingFinishedWithErrors(error);
						}
					}
				});
			}
		} else {
			if (getListener() != null) {
				// Reached when neither bookClasses nor bookCrossRegionalClass has left anything to
				// send.
				ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.retry));
				getListener().bookingFinishedWithErrors(error);
			}
		}
	}

	@Override
	public void onPause() {
		// Every tracked request is cancelled and its field set to null, so no stale reference
		// outlives the pause. For Volley requests, cancelling stops the listeners from being
		// called. crossRegionalClassID and crossRegionalIsWaitlist are not reset here.
		super.onPause();
		if (removeClientFromClassRequest != null) {
			removeClientFromClassRequest.cancel();
			removeClientFromClassRequest = null;
		}
		if (asyncAddClientsToClassesRequest != null) {
			asyncAddClientsToClassesRequest.cancel();
			asyncAddClientsToClassesRequest = null;
		}
		if (asyncGetClassesRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}
		if (getClassRequest != null) {
			getClassRequest.cancel();
			getClassRequest = null;
		}
		if (removeWaitlistRequest != null) {
			removeWaitlistRequest.cancel();
			removeWaitlistRequest = null;
		}
		if (asyncGetWaitlistEntriesRequest != null) {
			asyncGetWaitlistEntriesRequest.cancel();
			asyncGetWaitlistEntriesRequest = null;
		}
		if (asyncGetClassScheduleRequest != null) {
			asyncGetClassScheduleRequest.cancel();
			asyncGetClassScheduleRequest = null;
		}
		if (mAsyncGetClientScheduleRequest != null) {
			mAsyncGetClientScheduleRequest.cancel();
			mAsyncGetClientScheduleRequest = null;
		}

		if (mAsyncUpdateClientVisitsRequest != null) {
			mAsyncUpdateClientVisitsRequest.cancel();
			mAsyncUpdateClientVisitsRequest = null;
		}
		if (addClientToClassesRequest != null){
			addClientToClassesRequest.cancel();
			addClientToClassesRequest = null;
		}
		if (asyncRemoveWaitlistRequest != null) {
			asyncRemoveWaitlistRequest.cancel();
			asyncRemoveWaitlistRequest = null;
		}
		if (getPaymentStatusRequest != null){
			getPaymentStatusRequest.cancel();
			getPaymentStatusRequest = null;
		}
	}

	/**
	 * The service takes an int ID, so the Long is narrowed with intValue. Only the newest removal
	 * is tracked for cancelling.
	 */
	public void removeFromWaitlist(@NonNull final Long waitlistID) {
		String siteID = getCredentialsManager().getGymCredentials().getSiteid();
		asyncRemoveWaitlistRequest = MbDataService.getServiceInstance().loadClassService().removeClientFromWaitlist(waitlistID.intValue(), siteID, new Response.Listener<Void>() {
			@Override
			public void onResponse(Void response) {
				asyncRemoveWaitlistRequest = null;
				if (getListener() != null) {
					getListener().removeFromWaitlistFinished();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				asyncRemoveWaitlistRequest = null;
				if (getListener() != null) {
					getListener().removeFromWaitlistFinishedWithErrors(error);
				}
			}
		});
	}

	public void retrieveWaitlistEntries() {
		// Any earlier lookup is cancelled so that at most one waitlist request is tracked at a
		// time.
		if (asyncGetWaitlistEntriesRequest != null) {
			asyncGetWaitlistEntriesRequest.cancel();
		}
		// The client ID comes from the application-wide credentials manager, not from the one
		// passed to the constructor.
		CredentialsManager credentialsManager = Application.getInstance().getCredentialsManager();
		String clientID = credentialsManager.getClientId();
		asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest(clientID,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						asyncGetWaitlistEntriesRequest = null;
						if (getListener() != null) {
							getListener().retrieveClientWaitlistFinishedWithErrors(error);
						}
					}
				}, new Response.Listener<GetWaitlistEntriesResponse>() {
			@Override
			public void onResponse(GetWaitlistEntriesResponse response) {
				if (getListener() != null) {
					getListener().retrieveClientWaitlistFinished(response);
				}
			}
		});
		asyncGetWaitlistEntriesRequest.execute();
	}

	/**
	 * lateCancel is not sent to the server. It is handed back unchanged to
	 * removeClientFromClassFinished so the caller can tell the user which kind of cancel took
	 * place.
	 */
	public void removeClientFromClass(long visitID, final boolean lateCancel) {
		CredentialsManager credentialsManager = Application.getInstance().getCredentialsManager();
		String siteID = credentialsManager.getGymCredentials().getSiteid();
		removeClientFromClassRequest = MbDataService.getServiceInstance().loadClassService().removeClientFromClasses(
				siteID,
				visitID,
				new Response.Listener<Void>() {
					@Override
					public void onResponse(Void response) {
						removeClientFromClassRequest = null;
						if (getListener() != null) {
							getListener().removeClientFromClassFinished(lateCancel);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						removeClientFromClassRequest = null;
						if (getListener() != null) {
							getListener().removeClientFromClassFinishedWithErrors(error);
						}
					}
				}
		);
	}

	/**
	 * Only prepares the request and starts verification. Nothing is sent until executeBooking
	 * runs. Calling this again replaces any request that was prepared but not yet sent.
	 */
	public void bookClasses(final Integer[] classIds, final boolean isWaitList, final boolean sendEmailPreference) {

		asyncAddClientsToClassesRequest = new AsyncAddClientsToClassesRequest(classIds, isWaitList, sendEmailPreference, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				asyncAddClientsToClassesRequest = null;
				if (getListener() != null) {
					getListener().bookingFinishedWithErrors(error);
				}
			}
		}, new Response.Listener<AddClientsToClassesResponse>() {
			@Override
			public void onResponse(AddClientsToClassesResponse response) {
				asyncAddClientsToClassesRequest = null;
				if (getListener() != null) {
					getListener().bookClassesFinished(classIds, isWaitList, response);
				}
			}
		});

		// Inherited step that begins the checks which lead to proceedWithBooking.
		startFetchingInfo();
	}

	/**
	 * Runs the same verification as a booking but prepares nothing, so a later executeBooking
	 * reports the retry error unless a booking was stored meanwhile.
	 */
	public void verifyClientInSubscriber() {
		startFetchingInfo();
	}

	public void bookCrossRegionalClass(Integer classID, boolean isWaitlist) {
		// The prepared standard request is cleared so that executeBooking takes the cross-regional
		// branch.
		asyncAddClientsToClassesRequest = null;
		crossRegionalClassID = classID;
		crossRegionalIsWaitlist = isWaitlist;
		startFetchingInfo();
	}

	public void retrieveClassData(Integer classID) {
		retrieveClassData(classID, getListener());
	}

	/**
	 * A new lookup cancels the previous one even if it was started for a different listener,
	 * because both share getClassRequest.
	 */
	public void retrieveClassData(Integer classID, final BookingClassesDomainListener listener) {
		if (getClassRequest != null) {
			getClassRequest.cancel();
		}
		String siteID = getCredentialsManager().getGymCredentials().getSiteid();
		getClassRequest = MbDataService.getServiceInstance().loadClassService().getClassesById(siteID, classID,
				new Response.Listener<FavoriteClass[]>() {
					@Override
					public void onResponse(FavoriteClass[] response) {
						getClassRequest = null;
						// Only the first element decides the branch. A cross-regional class with a
						// logged-in user needs its payment status first, so the result is reported
						// from getCrossRegionalPaymentStatus. An empty array goes to the listener
						// as it is.
						if (response.length > 0 && response[0].isCrossRegional()) {
							if (MBAuth.isLoggedIn()) {
								getCrossRegionalPaymentStatus(response, listener);
							} else if (listener != null) {
								listener.retrieveClassDataFinished(response);
							}
						} else if (listener != null ) {
							listener.retrieveClassDataFinished(response);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						getClassRequest = null;
						if (listener != null) {
							listener.retrieveClassDataFinishedWithErrors(error);
						}
					}
				});
	}

	/**
	 * Asks for the schedule that covers the given class occurrence, using its schedule ID and its
	 * start and end times. Failures go to retrieveClassDataFinishedWithErrors, the same callback
	 * that class lookups use.
	 */
	public void getClassSchedule(final ClassData mClassData) {
		Integer classScheduleID = mClassData.getClassScheduleId();

		asyncGetClassScheduleRequest = new AsyncGetClassScheduleRequest(classScheduleID, mClassData.getStartDateTime(), mClassData.getEndDateTime(), new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				asyncGetClassScheduleRequest = null;
				if (getListener() != null) {
					getListener().retrieveClassDataFinishedWithErrors(error);
				}
			}
		}, new Response.Listener<GetClassScheduleResponse>() {
			@Override
			public void onResponse(GetClassScheduleResponse response) {
				// A successful response without a schedule counts as a failure, and the listener
				// gets the no-classes message.
				if (response.isSuccess() && response.getClassSchedule() != null) {
					if (getListener() != null) {
						getListener().retrieveClassScheduleSuccess(response.getClassSchedule());
					}
				} else {
					if (getListener() != null) {
						ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.dialog_no_classes_detected));
						getListener().retrieveClassDataFinishedWithErrors(error);
					}
				}
			}
		});
		asyncGetClassScheduleRequest.execute();
	}

	/**
	 * Fetches the classes for one description across a date range, keeps only those whose start
	 * matches one of selectedDates, and books all of them in a single non-waitlist request. An
	 * empty match gives the no-classes error instead of a booking.
	 */
	public void asyncGetClassesWithDescriptionId(final CredentialsManager credentialsManager, final List<Date> selectedDates, final Date startDateTime, final Date endDateTime, final Integer classDescriptionId) {
		// Cancel any current requests
		if (asyncGetClassesRequest != null) {
			asyncGetClassesRequest.cancel();
			asyncGetClassesRequest = null;
		}
		GymSettings settings = null;
		// Without gym info the settings stay null, and workshops are then kept.
		if (credentialsManager.getGymInfo() != null){
			settings = credentialsManager.getGymInfo().getSettings();
		}
		boolean filterWorkshops = false;
		// Workshops are dropped only when settings exist and say not to show them on the classes
		// tab.
		if (settings != null && !settings.getShowWorkshopsInClassesTab()) {
			filterWorkshops = true;
		}
		boolean hideCanceledClasses = true;
		asyncGetClassesRequest = new AsyncGetClassesRequest(filterWorkshops, hideCanceledClasses, startDateTime, endDateTime, classDescriptionId,
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						asyncGetClassesRequest = null;
						if (getListener() != null) {
							getListener().retrieveClassDataFinishedWithErrors(error);
						}
					}
				}, new Response.Listener<GetClassesResponse>() {
			@Override
			public void onResponse(GetClassesResponse response) {
				asyncGetClassesRequest = null;

				List<ClassData> classes = response.getClasses();
				List<ClassData> filteredClasses = new ArrayList<>();
				if (classes.size() > 0) {

					for (final ClassData classData : classes) {
						if (isClassDataInSelectedRecurrentPeriod(classData, selectedDates)) {
							filteredClasses.add(classData);
						}
					}
				}
				// Sorting by date puts the IDs into the booking request in chronological order.
				Collections.sort(filteredClasses, GetClassesResponse.getClassDataComparatorByDate());
				int filteredClassesSize = filteredClasses.size();
				Integer[] classesId = new Integer[filteredClassesSize];
				for (int i = 0; i < filteredClassesSize; i++) {
					classesId[i] = filteredClasses.get(i).getId();
				}
				if (filteredClassesSize > 0) {
					String prefCalendarReminder = Application.getInstance().getString(R.string.preference_key_email_confirmation);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(Application.getInstance());
					// The email confirmation preference defaults to true when the user has never
					// set it.
					final boolean sendEmailPreference = pref.getBoolean(prefCalendarReminder, true);
					// This only prepares the booking and starts verification. executeBooking must
					// still be called to send it.
					bookClasses(classesId, false, sendEmailPreference);
				} else {
					ApplicationException error = new ApplicationException(Application.getInstance().getString(R.string.dialog_no_classes_detected));
					if (getListener() != null) {
						getListener().retrieveClassDataFinishedWithErrors(error);
					}
				}
			}
		});
		asyncGetClassesRequest.execute();
	}

	/**
	 * The class start is truncated to whole minutes before an exact Date equality test, so the
	 * selected dates must also have zero seconds and milliseconds. Example: a class at 18:00:30
	 * matches a selected 18:00:00. An empty list returns false.
	 */
	public static boolean isClassDataInSelectedRecurrentPeriod(
			ClassData classData, List<Date> selectedDates) {
		Date classTime = classData.getStartDateTime();
		Calendar classCalendar = new GregorianCalendar();
		classCalendar.setTime(classTime);
		classCalendar.set(Calendar.SECOND, 0);
		classCalendar.set(Calendar.MILLISECOND, 0);
		boolean isInSelectedDates = false;
		for (Date date : selectedDates) {
			isInSelectedDates |= classCalendar.getTime().equals(date);
			if (isInSelectedDates)
				break;
		}
		return isInSelectedDates;
	}

	/**
	 * Expands a repeat pattern into class start times. Each selected weekday starts from
	 * mStartDate at the class's start hour and minute, moves forward to that weekday, then steps
	 * by the interval while it is not after mEndDate at the class's end hour and minute. The
	 * result is grouped by weekday, not sorted.
	 */
	public static List<Date> getRecurringDates(String[] daysOfWeekArray, String everyAmountValue, boolean[] daysOfWeekSelectionArray, String everyKindValue, ClassData mClassData,
											   Date mStartDate, Date mEndDate) {
		List<Date> recurringDates = new ArrayList<Date>();

		Calendar startDateCalendar = new GregorianCalendar();
		Calendar startTimeCalendar = new GregorianCalendar();
		Calendar endDateTimeCalendar = new GregorianCalendar();

		Calendar endTimeCalendar = new GregorianCalendar();
		// The end bound uses the class's end time on the last day, so a class on mEndDate itself
		// is still included.
		endTimeCalendar.setTime(mClassData.getEndDateTime());
		endDateTimeCalendar.setTime(mEndDate);
		endDateTimeCalendar.set(Calendar.HOUR_OF_DAY, endTimeCalendar.get(Calendar.HOUR_OF_DAY));
		endDateTimeCalendar.set(Calendar.MINUTE, endTimeCalendar.get(Calendar.MINUTE));
		endDateTimeCalendar.set(Calendar.SECOND, 0);
		endDateTimeCalendar.set(Calendar.MILLISECOND, 0);

		startTimeCalendar.setTime(mClassData.getStartDateTime());

		// Must parse to a positive number. A non-number throws NumberFormatException, and zero
		// would never move the calendar forward in the loop below.
		int every = Integer.valueOf(everyAmountValue);
		String weeks = Application.getInstance().getString(R.string.class_signup_weeks);

		int arraySize = daysOfWeekArray.length;
		String[] tempSelection = new String[arraySize];
		int j = 0;
		// daysOfWeekSelectionArray must be at least as long as daysOfWeekArray. The selected names
		// are packed to the front of tempSelection, and j ends as their count.
		for (int i = 0; i < daysOfWeekArray.length; i++) {
			if (daysOfWeekSelectionArray[i]) {
				tempSelection[j] = daysOfWeekArray[i];
				j++;
			}
		}

		String[] selectedDaysArray = new String[j];
		for (int i = 0; i < selectedDaysArray.length; i++) {
			selectedDaysArray[i] = tempSelection[i];
		}

		for (String day : selectedDaysArray) {
			// Resetting to mStartDate for each weekday is what lets each day's series start from
			// the beginning of the range.
			startDateCalendar.setTime(mStartDate);
			startDateCalendar.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
			startDateCalendar.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
			startDateCalendar.set(Calendar.SECOND, 0);
			startDateCalendar.set(Calendar.MILLISECOND, 0);

			moveCalendarUntilNextDayOfWeek(startDateCalendar, day);

			// Example: start on a Thursday, end 20 days later, day "Mon" every 2 weeks. The first
			// hit is day 4, the next is day 18, and day 32 is past the end, so the day adds two
			// dates.
			while (startDateCalendar.compareTo(endDateTimeCalendar) <= 0) {
				recurringDates.add(startDateCalendar.getTime());
				if (weeks != null && weeks.equals(everyKindValue)) {
					startDateCalendar.add(Calendar.WEEK_OF_YEAR, every);
				} else {
					// months: add 4 weeks for each month
					startDateCalendar.add(Calendar.WEEK_OF_YEAR, every * 4);
				}
			}
		}
		return recurringDates;
	}

	public static void moveCalendarUntilNextDayOfWeek(Calendar c, String dayOfWeek) {
		// Compares the locale's short weekday name from %ta with dayOfWeek, ignoring case. If the
		// start day already matches, nothing moves. If dayOfWeek is never a name %ta produces,
		// this loop does not end.
		while (!String.format("%ta", c.getTime()).equalsIgnoreCase(dayOfWeek)) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
	}

	/**
	 * Only the first visit in the list is checked in. Any earlier check-in request is cancelled
	 * even when the list is null or empty and the method returns without sending.
	 */
	public void checkinVisit(final List<Visit> visits) {
		if (mAsyncUpdateClientVisitsRequest != null) {
			mAsyncUpdateClientVisitsRequest.cancel();
		}

		if (visits == null || visits.isEmpty()) {
			return;
		}

		long visitId = visits.get(0).getId();

		mAsyncUpdateClientVisitsRequest = new AsyncUpdateClientVisitsRequest(visitId,
				new Response.ErrorListener() {
					// Error
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getListener() != null) {
							getListener().checkingFailed(error);
						}
					}
				},
				new Response.Listener<UpdateClientVisitsResponse>() {
					@Override
					public void onResponse(UpdateClientVisitsResponse response) {
						if (response.isSuccess()) {
							// The listener gets the first visit in the response as the updated
							// one.
							Visit updatedVisit = response.getVisits().get(0);
							if (getListener() != null) {
								getListener().checkingSucceed(updatedVisit);
							}
						}
					}
				}
		);

		mAsyncUpdateClientVisitsRequest.execute();
	}

	/**
	 * Looks up the client's visits by the class's start date and time.
	 */
	public void fetchClientVisits(@NonNull ClassData classData) {

		mAsyncGetClientScheduleRequest = new AsyncGetClientScheduleRequest(classData.getStartDateTime(),
				new Response.ErrorListener() {
					// Error
					@Override
					public void onErrorResponse(VolleyError error) {
						if (getListener() != null) {
							getListener().fetchClientVisitsFailed(error);
						}
					}
				},
				new Response.Listener<GetVisitsResponse>() {
					// Success
					@Override
					public void onResponse(GetVisitsResponse response) {
						if (response.isSuccess()) {
							List<Visit> visits = response.getVisits();
							if (getListener() != null) {
								getListener().fetchClientVisitsSucceed(visits);
							}
						} else {
							if (getListener() != null) {
								// A non-success response is turned into an exception that carries
								// the server's message, so both failure paths share
								// fetchClientVisitsFailed.
								ApplicationException error = new ApplicationException(response.getMessage());
								getListener().fetchClientVisitsFailed(error);
							}
						}

					}
				});
		mAsyncGetClientScheduleRequest.execute();
	}

	/**
	 * The payment status is applied in place to the first array element. The whole array then goes
	 * to the listener, so the caller sees a cross-regional class with its payment state already
	 * merged.
	 */
	private void getCrossRegionalPaymentStatus(final FavoriteClass[] classTypeObject, final BookingClassesDomainListener listener) {
		getPaymentStatusRequest = MbDataService.getServiceInstance().loadClassService().getPaymentStatus(
				classTypeObject[0],
				new Response.Listener<ClassPaymentStatus>() {
					@Override
					public void onResponse(ClassPaymentStatus response) {
						getPaymentStatusRequest = null;
						classTypeObject[0].updateClassStatusWithPaymentStatus(response);
						if (listener != null) {
							listener.retrieveClassDataFinished(classTypeObject);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						getPaymentStatusRequest = null;
						if (listener != null) {
							listener.retrieveClassDataFinishedWithErrors(error);
						}
					}
				}
		);
	}

	/**
	 * Callbacks for every operation above, on top of those in the base listener. They come in
	 * success and failure pairs, plus subscriberUserVerified, which signals that executeBooking
	 * may proceed.
	 */
	public interface BookingClassesDomainListener extends BookingViewDomainListener {
		void retrieveClientWaitlistFinished(GetWaitlistEntriesResponse response);

		void retrieveClientWaitlistFinishedWithErrors(Exception e);

		void retrieveClassDataFinished(FavoriteClass[] classData);

		void retrieveClassDataFinishedWithErrors(Exception e);

		void removeFromWaitlistFinished();

		void removeFromWaitlistFinishedWithErrors(Exception e);

		void removeClientFromClassFinished(boolean isLateCancel);

		void removeClientFromClassFinishedWithErrors(Exception error);

		void bookClassesFinished(Integer[] classIds, boolean isWaitList, AddClientsToClassesResponse response);

		/**
		 * Receives the class ID that was saved before the cross-regional state was cleared.
		 */
		void waitlistCrossRegionalClassesFinished(long crossRegionalClassID);

		void bookCrossRegionalClassesFinished(long crossRegionalClassID);

		void subscriberUserVerified();

		/**
		 * Called only when the response succeeded and contained a schedule.
		 */
		void retrieveClassScheduleSuccess(ClassSchedule mClassSchedule);

		void fetchClientVisitsSucceed(List<Visit> visits);

		void fetchClientVisitsFailed(Exception error);

		void checkingSucceed(Visit visit);

		void checkingFailed(Exception error);
	}

}
