/*
 * Supplies the list hooks inherited from ProfileMyClassesFragment for appointments: it trims the
 * fetched visits to upcoming appointments, reloads through the parent's visits request, and sets
 * the text shown when the list is empty. A tapped row is turned into a ScheduleItem and pushed as
 * an appointment detail screen onto the hosting navigation activity's stack.
 */
package com.weldaza.fma.views.fragments;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.Iterator;
import java.util.List;

/**
 * Fragment that shows a list of a client's appointments.
 */
public class ProfileMyAppointmentsFragment extends ProfileMyClassesFragment {

    @Override
    protected void filterList(List<Visit> visits) {
        for (Iterator<Visit> iterator = visits.iterator(); iterator.hasNext();) {
            Visit visit = iterator.next();
            // A visit stays only if VisitsFilter calls it an appointment and not before now.
            // Removal goes through the iterator, so the passed list must be mutable.
            if (!VisitsFilter.isAppointment(visit) || VisitsFilter.isBeforeNow(visit)) {
                iterator.remove();
            }
        }
    }

    @Override
    protected void refreshData() {
        getAsyncGetVisitsRequest();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Visit visit = (Visit) l.getItemAtPosition(position);
        // The detail screen takes a ScheduleItem, so one is built from the visit's times, staff
        // and location. Its SessionType carries only the visit's name.
        ScheduleItem scheduleItem = new ScheduleItem();

        SessionType sessionType = new SessionType();
        sessionType.setName(visit.getName());

        scheduleItem.setStartDateTime(visit.getStartDateTime());
        scheduleItem.setEndDateTime(visit.getEndDateTime());
        scheduleItem.setSessionType(sessionType);
        scheduleItem.setStaff(visit.getStaff());
        scheduleItem.setLocation(visit.getLocation());
        
        // The cast assumes the host is a MainNavigationActivity; any other activity throws
        // ClassCastException here.
        FragmentActivity parent = getActivity();
        ((MainNavigationActivity) parent).addFragmentToStack(NavigationActivityHelper.getAppointmentDetailFragment(scheduleItem, visit));
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.appointment_main_schedule_empty);
    }

}
