/*
 * Turns an enrollments response into a list adapter of class schedules, and maps a tapped row to a
 * detail fragment. createRequest builds the enrollments request from the inherited start date and
 * the tab's program IDs. The response reaches createListAdapter, which sorts the schedules and
 * refills one adapter that is reused across responses. The credentials manager supplies gym
 * settings, which are used only when that adapter is first built.
 */
package com.weldaza.fma.views.fragments.adapters.providers;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GetEnrollmentsResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.server.SOAPServerRequestAbstract;
import com.weldaza.fma.server.api.xml.AsyncGetEnrollmentsRequest;
import com.weldaza.fma.server.api.xml.helpers.SoapMessageBuilder;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.adapters.EnrollmentsArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A list adapter provider specifically for workshops
 */
public class AsyncWorkshopsAdapterProvider extends AsyncListAdapterProvider<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> {

    /**
     * Source of the gym settings passed to a newly built adapter.
     */
    private CredentialsManager credentialsManager;

    public AsyncWorkshopsAdapterProvider(Context ctx, CredentialsManager credentialsMgr,
            MBOTab mboData) {
        super(ctx, mboData);
        credentialsManager = credentialsMgr;
    }

    @Override
    protected String getErrorMessageFromException(Exception exception) {
        return exception.getMessage();
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ArrayAdapter<?> createListAdapter(GetEnrollmentsResponse response) {
        // Unchecked cast: a response whose enrollments are some other List type fails here with
        // ClassCastException. The sort below reorders this list in place.
        ArrayList<ClassSchedule> list = (ArrayList<ClassSchedule>) response.getEnrollments();
        GymSettings settings = credentialsManager.getGymInfo().getSettings();
        Collections.sort(list, GetEnrollmentsResponse.getClassScheduleByDate());
        // Reusing the adapter held by the base class keeps the ListView bound to the same
        // instance. The clear and addAll calls replace its rows with the sorted response, so an
        // empty response leaves an empty list.
        EnrollmentsArrayAdapter adapter = (EnrollmentsArrayAdapter) getAdapter();
        if (adapter == null) {
            adapter = new EnrollmentsArrayAdapter(getContext(), new ArrayList<ClassSchedule>(), settings);
        }
        adapter.clear();
        adapter.addAll(list);

        return adapter;
    }

    @Override
    protected SOAPServerRequestAbstract<SoapMessageBuilder.GetEnrollmentsParam, GetEnrollmentsResponse> createRequest() {
        // Passes this provider into two parameters of the request.
        return new AsyncGetEnrollmentsRequest(startDate, getMboTab().getProgramIDs(), this, this);
    }

	@Override
	public Fragment getFragmentFromListPosition(ListView l, int position) {
		ClassSchedule item = (ClassSchedule) l.getAdapter().getItem(position);
		// The detail fragment takes a list and an index, so the tapped schedule is wrapped alone
		// in a one-element list and opened at index 0.
		ArrayList<ClassSchedule> list = new ArrayList<ClassSchedule>();
		list.add(item);
		return NavigationActivityHelper.getEnrollmentDetailFragment(list, 0);
	}

}
