/*
 * Loads the classes for a window of days and marks the ones the signed-in client is waitlisted
 * for. createRequest first starts a waitlist request, which resets a latch, and then builds the
 * classes request. The response thread in the base class waits up to 10 seconds on that latch
 * before createListAdapter merges the waitlist entries and adds one section label per day.
 * setDateParam restarts paging and clears the list on the next build. addMoreDays moves the window
 * forward by one page, and the next startRequest appends that page.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.ClassArrayAdapter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AsyncClassAdapterProvider extends AsyncListAdapterProvider<SoapMessageBuilder.GetClassesParam, GetClassesResponse> {

	/**
	 * Filled by the waitlist callbacks and read in createListAdapter; it is cleared at the start
	 * of each request round.
	 */
	private List<WaitlistEntry> clientWaitlist = new ArrayList<WaitlistEntry>();
	private CredentialsManager credentialsManager;
	
	/**
	 * Kept so the next round can cancel the previous waitlist request.
	 */
	private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;
	
	/**
	 * Latch for the current waitlist request; it is recreated for each request, so every response
	 * waits for its own waitlist request to finish.
	 */
	private volatile CountDownLatch countdown = new CountDownLatch(1);
	
	private GymSettings gymSettings;
	
	/**
	 * Days from startDate to the start of the current page; addMoreDays adds to it and
	 * setDateParam resets it to 0.
	 */
	private int daysOffset = 0;
	
	/**
	 * When true, the next adapter build empties the list before adding items; after that, further
	 * pages are appended.
	 */
	private boolean shouldClearList = true;

	private DateFormat formatter;

	public AsyncClassAdapterProvider(Context ctx, CredentialsManager credentialsMgr, MBOTab mboTab) {
		super(ctx, mboTab);

		// Full weekday name, a slash, full month name and a two-digit day, in the default locale.
		formatter = new SimpleDateFormat("EEEE / MMMM dd");

		credentialsManager = credentialsMgr;
		// Read only once; this copy is what a newly created ClassArrayAdapter receives, while the
		// other methods read the settings again each time.
		gymSettings = credentialsMgr.getGymInfo() == null ? null : credentialsMgr.getGymInfo().getSettings();
	}

	@Override
	protected String getErrorMessageFromException(Exception exception) {
		return  exception.getMessage();
	}

	@Override
	protected void waitForOtherThreads() {
		try {
			// After 10 seconds it returns even if the waitlist has not finished, and the adapter
			// is built with whatever entries have arrived; an interrupt is printed and the build
			// goes on.
			countdown.await(10, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected BaseAdapter createListAdapter(GetClassesResponse baseResponse) {
		ArrayList<ClassData> incomingClasses = new ArrayList<ClassData>(baseResponse.getClasses());
		// The comparator sorts the copied list by class date before anything is added to the
		// adapter.
		Collections.sort(incomingClasses, GetClassesResponse.getClassDataComparatorByDate());
		
		Boolean isSubsInRed = credentialsManager.getMBOSettings() == null ? false : credentialsManager.getMBOSettings().getSubsInRed();
		GymSettings gymSettings = credentialsManager.getGymInfo() == null ? null : credentialsManager.getGymInfo().getSettings();
		int daysAhead = 7;
		if (gymSettings != null && gymSettings.getClassesDaysAhead() != null) {
			daysAhead = gymSettings.getClassesDaysAhead();
		}
		
		// Each waitlist entry is attached to the first class with the same ID; entries for classes
		// outside this page are ignored.
		for(WaitlistEntry waitlistEntry : clientWaitlist){
			Integer visitID = waitlistEntry.getClassID();
			for(ClassData classData : incomingClasses){
				if(visitID.equals(classData.getId())){
					classData.setWaitlistEntry(waitlistEntry);
					break;
				}
			}
		}
		
		ClassArrayAdapter listAdapter = (ClassArrayAdapter) this.getAdapter();
		if (listAdapter == null) {
			listAdapter = new ClassArrayAdapter(this.getContext(), new ArrayList<ClassData>(), this.gymSettings, isSubsInRed);
		} 
		
		if(shouldClearList){
			listAdapter.clear();
			shouldClearList = false;
		}
		
		// Example: with 7 days ahead and daysOffset 7, the labels cover startDate plus 7 through
		// startDate plus 13, the same range createRequest asks for.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(startDate);
		calendar.add(Calendar.DAY_OF_YEAR, daysOffset);
		
		String[] sections = new String[daysAhead];
		
		for(int i = 0; i < sections.length; i++){
			sections[i] = formatter.format(calendar.getTime());
			calendar.add(Calendar.DAY_OF_YEAR, 1);
		}
		listAdapter.addSections(sections);
		
		listAdapter.addAllItems(incomingClasses);
		
		return listAdapter;
	}
	
	public void addMoreDays() {
		GymSettings gymSettings = credentialsManager.getGymInfo() == null ? null : credentialsManager.getGymInfo().getSettings();
		Integer daysAhead = 7;
		if (gymSettings != null && gymSettings.getClassesDaysAhead() != null) {
			daysAhead = gymSettings.getClassesDaysAhead();
		}
		// With the default 7, the offset goes 0, 7, 14; the caller must still call startRequest to
		// load the new page.
		daysOffset += daysAhead;
	}
	
	@Override
	public void setDateParam(Date date) {
		super.setDateParam(date);
		
		// A new start date begins paging again from day 0 and replaces the list instead of
		// appending to it.
		shouldClearList = true;
		daysOffset = 0;
	}


	@Override
	protected SOAPServerRequestAbstract<SoapMessageBuilder.GetClassesParam, GetClassesResponse> createRequest() {	
		// This runs before the classes request is executed, so the new latch is in place before
		// any classes response can wait on it.
		asyncGetWaitlist();

		boolean filterWorkshops;
		GymSettings gymSettings = credentialsManager.getGymInfo() == null ? null : credentialsManager.getGymInfo().getSettings();
		// Workshops are filtered out only when settings exist and turn off showing workshops in
		// the classes tab.
		if (gymSettings == null || gymSettings.getShowWorkshopsInClassesTab()) {
       	    filterWorkshops = false;
		} else {
       	    filterWorkshops = true;
		}

		// True only when gym info and its settings both exist and the setting to hide canceled
		// classes is on.
		boolean hideCanceledClasses = credentialsManager.getGymInfo() == null || 
				credentialsManager.getGymInfo().getSettings() == null || 
				!credentialsManager.getGymInfo().getSettings().getHideCanceledClasses() ? false : true;
		
		int daysAhead = 7;
		if (gymSettings != null && gymSettings.getClassesDaysAhead() != null) {
			daysAhead = gymSettings.getClassesDaysAhead();
		}
		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startDate);
		startCal.add(Calendar.DAY_OF_YEAR, daysOffset);
		
		Calendar endCal = Calendar.getInstance();
		endCal.setTime(startCal.getTime());
		// The end date is inclusive: adding daysAhead - 1 makes a 7-day page span the start day
		// through 6 days later.
		endCal.add(Calendar.DAY_OF_YEAR, daysAhead - 1);

		return new AsyncGetClassesRequest(filterWorkshops, hideCanceledClasses, startCal.getTime(), endCal.getTime(), getMboTab().getProgramIDs(), this, this);

	}
	
	private void asyncGetWaitlist() {
		// Cancelling the old request and making a new latch ties the next classes response to this
		// round's waitlist.
		if (this.asyncGetWaitlistEntriesRequest != null) {
			this.asyncGetWaitlistEntriesRequest.cancel();
		}
		countdown = new CountDownLatch(1);
		clientWaitlist.clear();
		// With no client ID there is nothing to fetch, so the latch is released at once and the
		// class list is not delayed.
		if (credentialsManager.getClientId() == null) {
        	asyncGetWaitlistDone();
        } else {
        	String clientID = credentialsManager.getClientId();
    		asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest(clientID, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// An error also releases the latch, so the class list is built without waiting
					// for the timeout, with an empty waitlist.
					asyncGetWaitlistDone();
				}
			}, new Response.Listener<GetWaitlistEntriesResponse>() {
				@Override
				public void onResponse(GetWaitlistEntriesResponse response) {	
					Timber.d("GetWaitlistEntries response=" + response);
					clientWaitlist.addAll(response.getWaitlistEntries());
					asyncGetWaitlistDone();
				}
			});
    		asyncGetWaitlistEntriesRequest.execute();
    	}
	}
	
	private void asyncGetWaitlistDone() {
		// Counts down whatever latch the field holds now, which is the latch of the latest round.
		countdown.countDown();
	}

	@Override
	public Fragment getFragmentFromListPosition(ListView l, int position) {
		ListAdapter adapter = l.getAdapter();
		Object itemObj = adapter.getItem(position);
		Fragment classFragment = null;
		if(itemObj instanceof ClassData){
			ClassData clickedClass = (ClassData) itemObj;
			ClassData.ClassRowState classState = clickedClass.getClassState();
			boolean canceled = classState == ClassData.ClassRowState.CANCELED;

			// Only classes that are neither canceled nor not available open the detail screen; all
			// others give null.
			boolean isBookingEnabled = !(canceled || ClassData.ClassRowState.NOT_AVAILABLE == classState);


			if (isBookingEnabled) {
				classFragment = NavigationActivityHelper.getClassDetailFragment(clickedClass, 0);
			}
		} 
		return classFragment;
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		this.credentialsManager = CredentialsManager.getInstance(context);
	}


}
