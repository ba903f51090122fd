package com.weldaza.fma.views.fragments;

import com.weldaza.fma.R;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncWorkshopsAdapterProvider;

/**
 * The workshops (enrollments) of a tab from today on; a click opens the workshop's detail.
 */
public class ScheduleEnrollments extends ScheduleMainAbstract {

    @Override
    protected AsyncListAdapterProvider createProvider(MBOTab tab) {
        // Called from onCreateView, after onCreate has set credentialsManager, and again each time
        // a new tab replaces the provider.
        return new AsyncWorkshopsAdapterProvider(getActivity(), credentialsManager, tab);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.screens_b_schedule_no_workshops);
    }
}
