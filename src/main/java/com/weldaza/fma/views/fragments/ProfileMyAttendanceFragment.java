/*
 * Shows the logged-in client's past attendance: visits from the last six months up to now, newest
 * first, drawn by ProfileMyClassesAdapter. The first load in initialSetup and each
 * swipe-to-refresh both go through getAsyncGetClientsRequest. That method keeps at most one live
 * request in asyncGetVisitsRequest, cancelling the previous one before starting another, and
 * onPause also cancels it. Only subscriber users trigger a fetch. Every finished load, whether it
 * succeeds or fails, clears both the modal dialog and the swipe spinner.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Fragment that shows the user's attendance.
 */
public class ProfileMyAttendanceFragment extends ProfileAbstractListFragment {

    private CredentialsManager credentialsManager;
    
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    /**
     * The same list instance is handed to each new adapter and is cleared and refilled in place on
     * every successful load.
     */
    private List<Visit> visits = new ArrayList<Visit>();

    protected SwipeRefreshLayout refreshLayout;
    
    protected DialogHelper dialogHelper;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        credentialsManager = getFMAApplication().getCredentialsManager();
        dialogHelper = new DialogHelper(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(
                R.color.primaryAction,
                R.color.navigationBarBackground,
                R.color.neutralAction,
                R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe runs the same load as the first one. The modal dialog is then skipped
                // because the spinner is already showing.
                getAsyncGetClientsRequest(credentialsManager.getClientId());
            }
        });
        
        TextView emptyView = (TextView) view.findViewById(android.R.id.empty);
        // Puts a 150dp exclamation icon above the empty-list text.
        IconDrawable iconDrawable = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, iconDrawable, null, null);
        
        return view;
    }
    
    @Override
    protected void initialSetup() {
        getAsyncGetClientsRequest(credentialsManager.getClientId());
    }

    @Override
    public void onPause() {
        super.onPause();
        
        // Cancels an in-flight load and clears the field, and resets both progress indicators so
        // none stay visible after the fragment pauses.
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }
        refreshLayout.setRefreshing(false);
        
        dialogHelper.hideModalProgressDialog();
    }
    
    private void getAsyncGetClientsRequest(String clientID) {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }

        // Non-subscribers get no request, so the list keeps whatever it showed before and only the
        // spinner is stopped.
        if (!credentialsManager.isSubscriberUser()) {
            refreshLayout.setRefreshing(false);
        } else {
            // A swipe already shows the spinner. The modal dialog is used only for loads started
            // some other way, so the two never appear together.
            if (!refreshLayout.isRefreshing()) {
                dialogHelper.showModalProgressDialog();
            }

            // The window starts six calendar months before the current moment and ends at the
            // current moment.
            Calendar cal = new GregorianCalendar();
            cal.add(Calendar.MONTH, -6);
            Date startDate = cal.getTime();
            Date endDate = Calendar.getInstance().getTime();

            asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(startDate, endDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("GetClientsRequest error=" + error);
                    // Clearing the field after completion means a later onPause or load has
                    // nothing to cancel.
                    asyncGetVisitsRequest = null;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                    refreshLayout.setRefreshing(false);
                }
            }, new Response.Listener<GetVisitsResponse>() {
                @Override
                public void onResponse(GetVisitsResponse response) {
                    dialogHelper.hideModalProgressDialog();
                    Timber.d("GetClientsRequest response=" + response);
                    asyncGetVisitsRequest = null;

                    // If the response is not a success, the old list and adapter stay on screen
                    // and only the spinner is stopped.
                    if (response.isSuccess()) {
                        // The list is cleared before refilling, so repeated refreshes replace the
                        // entries instead of adding to them.
                        visits.clear();

                        List<Visit> list = response.getVisits();
                        // filterList edits the response's own list, and the surviving visits are
                        // then copied into visits.
                        filterList(list);
                        visits.addAll(list);
                        
                        //Default sort by date
                        Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());
                        // Reverses the order the comparator gives, so the list shows in the
                        // opposite order to the default date sort.
                        Collections.reverse(visits);
                        
                        boolean shouldShowStaff = false;
                        // Staff names default to hidden and are shown only when gym info is loaded
                        // and its settings allow it.
                        if(credentialsManager.getGymInfo() != null) {
                            shouldShowStaff = credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable();
                        }
                        
                        boolean hideWaitlistInfo = false;
                        if(credentialsManager.getGymInfo() != null) {
                            hideWaitlistInfo = credentialsManager.getGymInfo().getSettings().getHideWaitlistConfirmInfo().booleanValue();
                        }
                        
                        // A new adapter is built on each success with the refreshed list and the
                        // current display settings.
                        setListAdapter(new ProfileMyClassesAdapter(
                                getActivity(),
                                visits,
                                shouldShowStaff, hideWaitlistInfo));
                    }

                    // Runs after both successful and unsuccessful responses, so the swipe spinner
                    // always stops.
                    refreshLayout.setRefreshing(false);
                }
            });

            asyncGetVisitsRequest.execute();
        }

    }
    
    /**
     * Drops every visit that VisitsFilter reports as after now and keeps visits at or before now.
     * It works in place through the iterator, and its parameter hides the field of the same name.
     */
    protected void filterList(List<Visit> visits) {
        for (Iterator<Visit> iterator = visits.iterator(); iterator.hasNext();) {
            Visit visit = iterator.next();
            if (VisitsFilter.isAfterNow(visit)) {
                iterator.remove();
            }
        }
    }
    
}
