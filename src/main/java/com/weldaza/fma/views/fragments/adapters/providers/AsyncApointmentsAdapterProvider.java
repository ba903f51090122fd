/*
 * Loads appointment session types for a tab and turns them into a list adapter. createRequest
 * builds a request for the tab's program IDs and passes this provider as its listener, so results
 * return through the base class's onResponse. createListAdapter fills a reused or new
 * SessionTypesSectionAdapter. The two getFragmentFromListPosition methods turn a tapped
 * SessionType into the appointment times screen.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetSessionTypesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.AsyncGetSessionTypesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.SessionTypesSectionAdapter;

import java.util.ArrayList;
import java.util.List;

public class AsyncApointmentsAdapterProvider extends AsyncListAdapterProvider<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> {

	/**
	 * setContext replaces this with the singleton for the new context, so gym settings are always
	 * read through the current context.
	 */
	private CredentialsManager credentialsManager;

	public AsyncApointmentsAdapterProvider(Context ctx,
			CredentialsManager credentialsMgr, MBOTab mboTab) {
		super(ctx, mboTab);
		this.credentialsManager = credentialsMgr;
	}

	@Override
	protected String getErrorMessageFromException(Exception exception) {
		// The base class passes the VolleyError here; its message is shown as is and can be null.
		return  exception.getMessage();
	}

	@Override
	protected BaseAdapter createListAdapter(GetSessionTypesResponse response) {
		ArrayList<SessionType> sessionTypeList; 
		
		// The response list is copied, and a null list becomes an empty one, so the adapter never
		// holds the response's own list.
		List<SessionType> responseList = response.getSessionTypes();
		if (responseList != null) {
			sessionTypeList = new ArrayList<SessionType>(responseList);
		} else {
			sessionTypeList = new ArrayList<SessionType>();
		}
		GymSettings gymSettings = credentialsManager.getGymInfo() == null ? null : credentialsManager.getGymInfo().getSettings();
		// Stays 0 when no gym settings are available.
		int descriptionLines = 0;
		if (gymSettings != null) {
			descriptionLines = gymSettings.getAppointmentsDescriptionLines();
		}

		// Reuses the adapter the base class keeps, which requires any adapter given to setAdapter
		// to be a SessionTypesSectionAdapter; a reused adapter keeps the description line count it
		// was created with.
		SessionTypesSectionAdapter listAdapter = (SessionTypesSectionAdapter) this.getAdapter();
		if (listAdapter == null) {
			listAdapter = new SessionTypesSectionAdapter(this.getContext(), sessionTypeList, descriptionLines);
		} 

		// Clearing and then adding runs for a new adapter as well, so its contents always equal
		// exactly this response.
		listAdapter.clear();
		listAdapter.addAllItems(sessionTypeList);

		return listAdapter;
	}

	@Override
	protected SOAPServerRequestAbstract<SoapMessageBuilder.GetSessionTypesParam, GetSessionTypesResponse> createRequest() {			
		return new AsyncGetSessionTypesSQLRequest(getMboTab().getProgramIDs(), this, this);

	}

	@Override
	public Fragment getFragmentFromListPosition(ListView l, int position) {
		ListAdapter adapter = l.getAdapter();
		// Any item that is not a SessionType gives null, so no screen is opened.
		Object item = adapter.getItem(position);
		Fragment appointFragment = null;
		if(item instanceof SessionType){
			SessionType sessionType = (SessionType) item;
			appointFragment = NavigationActivityHelper.getAppointmentTimesFragment(sessionType);
		}
		return appointFragment;
	}

	@Override
	public Fragment getFragmentFromListPosition(ExpandableListView l, int groupPosition, int childPosition) {
		ExpandableListAdapter adapter = l.getExpandableListAdapter();
		// The expandable list follows the same rule, reading the child at the group and child
		// positions.
		Object item = adapter.getChild(groupPosition, childPosition);
		Fragment appointFragment = null;
		if(item instanceof SessionType){
			SessionType sessionType = (SessionType) item;
			appointFragment = NavigationActivityHelper.getAppointmentTimesFragment(sessionType);
		}
		return appointFragment;
	}

	@Override
	public void setContext(Context context) {
		super.setContext(context);
		this.credentialsManager = CredentialsManager.getInstance(context);
	}

}
