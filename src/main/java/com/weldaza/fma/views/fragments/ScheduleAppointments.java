package com.weldaza.fma.views.fragments;

import com.weldaza.fma.R;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncApointmentsAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;

/**
 * The appointment (session) types of a tab; a click opens the free times of the type.
 */
public class ScheduleAppointments extends ScheduleMainAbstract {

    @Override
    protected AsyncListAdapterProvider createProvider(MBOTab tab) {
        // credentialsManager comes from ScheduleMainAbstract. The provider loads the session types
        // of this tab.
        return new AsyncApointmentsAdapterProvider(getActivity(), credentialsManager, tab);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.screens_b_schedule_no_appointments);
    }
}
