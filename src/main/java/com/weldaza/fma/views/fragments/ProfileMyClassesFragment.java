/*
 * Shows the signed-in client's upcoming classes, or their waitlist entries, in a swipe-to-refresh
 * list, and opens a class's details when a row is tapped. A refresh runs two requests in a chain:
 * the schedule request loads visits for the next three months and filters and sorts them, then its
 * success handler starts the waitlist request. When the waitlist answer arrives, unconfirmed
 * entries are merged into the visits, and one list is drawn according to selectedMenuButtonID.
 * Tapping a row, or a check-in visit passed in the arguments, starts a separate class request
 * whose result is pushed as a detail fragment. The three pending requests are held in fields so a
 * new call can cancel the previous one and onPause can stop them all.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.GetClassesResponse;
import com.weldaza.fma.model.GetVisitsResponse;
import com.weldaza.fma.model.GetWaitlistEntriesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Visit;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.server.api.xml.AsyncGetClassesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientScheduleRequest;
import com.weldaza.fma.server.api.xml.AsyncGetWaitlistEntriesSQLRequest;
import com.weldaza.fma.server.api.xml.helpers.VisitsFilter;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.ProfileMyClassesAdapter;
import com.weldaza.fma.views.fragments.adapters.ProfileMyWaitlistAdapter;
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

public class ProfileMyClassesFragment extends ProfileAbstractListFragment {

    /**
     * Public argument key; it is not read anywhere in this class.
     */
    public static final String ARG_SHOW_WAITLISTS = "ProfileMyClassesFragment.ARG_SHOW_WAITLISTS";

    // intermediary state
    private static final String SAVED_VISITS_LIST = "ProfileMyClassesFragment.SAVED_LIST";
    private static final String SAVED_WAITLIST_LIST = "ProfileMyClassesFragment.SAVED_WAITLIST_LIST";
    private static final String SAVED_STUDIO_ID = "ProfileMyClassesFragment.SAVED_STUDIO_ID";
    private static final String SAVED_MENU_ID = "ProfileMyClassesFragment.SAVED_MENU_ID";

    private CredentialsManager credentialsManager;

    /**
     * Holds the filtered, date-sorted visits and is refilled in place on each schedule response,
     * so the same list object is passed to the adapter.
     */
    private ArrayList<Visit> visits = new ArrayList<Visit>();
    /**
     * Waitlist entries from the last waitlist response, minus the unconfirmed ones removed by the
     * cross-reference step.
     */
    private ArrayList<WaitlistEntry> waitlistVisits = new ArrayList<WaitlistEntry>();

    /**
     * Each request field is non-null only while its request is pending; every callback resets it
     * to null, and onPause cancels and clears all three.
     */
    private AsyncGetClientScheduleRequest asyncGetVisitsRequest;
    private AsyncGetClassesRequest asyncGetClassesRequest;
    private AsyncGetWaitlistEntriesSQLRequest asyncGetWaitlistEntriesRequest;

    protected SwipeRefreshLayout refreshLayout;

    private String studioId;

    /**
     * Decides whether visits or waitlist entries are drawn and how a row click is cast; set to
     * menu_classes here and changed by subclasses in their own onCreate.
     */
    protected int selectedMenuButtonID;

    protected DialogHelper dialogHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        credentialsManager = getFMAApplication().getCredentialsManager();
        // The gym id is kept so onSaveInstanceState can store it next to the lists, which lets a
        // later restore detect a gym switch.
        studioId = credentialsManager.getGymId();

        dialogHelper = new DialogHelper(getActivity());
        selectedMenuButtonID = R.id.menu_classes;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_profile_myclasses, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshData();
            }
        });

        // Saved lists and the menu id are restored only when the stored studio id equals the
        // current gym id; after a gym switch the empty lists created with the fields are kept.
        if (savedInstanceState != null) {
            String savedStudioId = savedInstanceState.getString(SAVED_STUDIO_ID, "");
            if (savedStudioId.equals(credentialsManager.getGymId())) {
                visits = (ArrayList<Visit>) savedInstanceState.get(SAVED_VISITS_LIST);
                waitlistVisits = (ArrayList<WaitlistEntry>) savedInstanceState.get(SAVED_WAITLIST_LIST);
                selectedMenuButtonID = savedInstanceState.getInt(SAVED_MENU_ID);
            }
        }

        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        emptyView.setText(getEmptyMessage());
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        Bundle args = getArguments();
        if (args != null) {
            // A visit passed under this key opens its class details right away; removing it first
            // stops a later onCreateView with the same arguments from opening it a second time.
            Visit checkinVisit = (Visit) args.get("GeofenceAlarmReceiver.EXTRA_VISIT_CHECK_IN");
            if (checkinVisit != null) {
                args.remove("GeofenceAlarmReceiver.EXTRA_VISIT_CHECK_IN");
                openVisit(checkinVisit);
            }
        }

        return v;
    }

    /**
     * Allow overrides to modify the message
     */
    protected String getEmptyMessage() {
        return getString(R.string.profile_myclasses_empty_list);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(SAVED_VISITS_LIST, visits);
        outState.putSerializable(SAVED_WAITLIST_LIST, waitlistVisits);
        outState.putInt(SAVED_MENU_ID, selectedMenuButtonID);
        outState.putString(SAVED_STUDIO_ID, studioId);
    }

    @Override
    protected void initialSetup() {
        // The first load goes through the same path as a swipe refresh.
        refreshData();
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel any pending asynctasks
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
            asyncGetClassesRequest = null;
        }

        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
            asyncGetVisitsRequest = null;
        }

        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
            asyncGetWaitlistEntriesRequest = null;
        }

        // stop any progress indications
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    protected void refreshData() {
        // Request not already in progress
        if (asyncGetClassesRequest == null) {
            getAsyncGetVisitsRequest();
        }
    }

    protected void getAsyncGetVisitsRequest() {
        if (asyncGetVisitsRequest != null) {
            asyncGetVisitsRequest.cancel();
        }

        // A client who is not a subscriber gets an empty list at once and no request is sent; both
        // progress indicators are stopped so a swipe spinner does not stay on.
        if (!credentialsManager.isSubscriberUser()) {
            dialogHelper.hideModalProgressDialog();
            refreshLayout.setRefreshing(false);
            updateListWithVisits(Collections.<Visit>emptyList());
        } else {
            // The modal dialog is shown only when the swipe spinner is not already running, so the
            // user never sees two progress indicators.
            if (!refreshLayout.isRefreshing()) {
                dialogHelper.showModalProgressDialog();
            }

            Date fromDate = Calendar.getInstance().getTime();

            Calendar calendar = new GregorianCalendar();
            // The range runs from the current moment to the same moment three months later.
            calendar.add(Calendar.MONTH, +3); // three months from now
            Date toDate = calendar.getTime();

            asyncGetVisitsRequest = new AsyncGetClientScheduleRequest(fromDate, toDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("GetClientVisitsRequest error=" + error);
                    asyncGetVisitsRequest = null;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                    refreshLayout.setRefreshing(false);
                }
            }, new Response.Listener<GetVisitsResponse>() {
                @Override
                public void onResponse(GetVisitsResponse response) {
                    Timber.d("GetClientsRequest response=" + response);
                    asyncGetVisitsRequest = null;
                    if (response.isSuccess()) {
                        // The shared list is cleared only on a successful response; on failure the
                        // earlier visits stay in place.
                        visits.clear();
                        List<Visit> filteredList = response.getVisits();

                        filterList(filteredList);

                        visits.addAll(filteredList);
                        Collections.sort(visits, GetVisitsResponse.getVisitComparatorByDate());

                        // also make the waitlist request, don't hide the dialog yet
                        getAsyncGetWaitlistEntriesRequest();
                    } else {
                        dialogHelper.hideModalProgressDialog();
                        refreshLayout.setRefreshing(false);
                    }
                }
            });
            asyncGetVisitsRequest.execute();
        }
    }

    /**
     * Edits the given list in place through its iterator, so the list must allow removal; it drops
     * every visit that is not a class and every visit that starts before now.
     */
    protected void filterList(List<Visit> list) {
        Iterator<Visit> it = list.iterator();
        while (it.hasNext()) {
            Visit visitData = it.next();
            if (!VisitsFilter.isClass(visitData) || VisitsFilter.isBeforeNow(visitData)) {
                it.remove();
            }
        }
    }

    /**
     * Both adapter flags fall back to false when no gym info is loaded; a new adapter is built on
     * every call.
     */
    private void updateListWithVisits(List<Visit> visits) {
        boolean isInstructorAvailable = credentialsManager.getGymInfo() != null &&
                credentialsManager.getGymInfo().getSettings().isInstructorNameAvailable();

        boolean hideWaitlistConfirmInfo = credentialsManager.getGymInfo() != null
                && credentialsManager.getGymInfo().getSettings().getHideWaitlistConfirmInfo();

        setListAdapter(new ProfileMyClassesAdapter(getActivity(), visits, isInstructorAvailable, hideWaitlistConfirmInfo));
    }

    private void updateListWithWaitlists(List<WaitlistEntry> waitlistEntries) {
        // Class duration is shown only when gym info is present and its settings allow it.
        boolean showClassDuration = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings().isClassDurationAvailable() : false;
        setListAdapter(new ProfileMyWaitlistAdapter(getActivity(), waitlistEntries, showClassDuration));
    }

    /**
     * visitID is used only in waitlist mode, where it is attached to the class as a waitlist entry
     * id; classID and fromDate pick the class that is fetched.
     */
    private void getAsyncGetClassesRequest(final Long visitID, final Integer classID, final Date fromDate) {
        if (asyncGetClassesRequest != null) {
            asyncGetClassesRequest.cancel();
        }

        if (!refreshLayout.isRefreshing()) {
            dialogHelper.showModalProgressDialog();
        }

        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        // Workshops are hidden only when settings exist and say not to show them in the classes
        // tab; without settings they are not hidden.
        final boolean hideWorkshops = settings != null ? !settings.getShowWorkshopsInClassesTab() : false;

        asyncGetClassesRequest = new AsyncGetClassesRequest(hideWorkshops, classID, fromDate, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("GetClassesRequest error=" + error);
                asyncGetClassesRequest = null;
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showConnectionErrorDialog();
            }
        }, new Response.Listener<GetClassesResponse>() {
            @Override
            public void onResponse(GetClassesResponse response) {
                dialogHelper.hideModalProgressDialog();
                Timber.d("GetClassesRequest response=" + response);
                asyncGetClassesRequest = null;
                if (response.isSuccess()) {
                    List<ClassData> list = response.getClasses();
                    if (list.size() > 0) {
                        // Only the first class in the response is opened; any others are ignored.
                        ClassData classData = list.get(0);

                        if (selectedMenuButtonID == R.id.menu_waitlists) {
                            WaitlistEntry we = new WaitlistEntry();
                            we.setID(visitID);
                            classData.setWaitlistEntry(we);
                        }

                        // The cast means this fragment must be hosted in MainNavigationActivity
                        // for the detail screen to open.
                        MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                        activity.addFragmentToStack(NavigationActivityHelper.getClassDetailFragment(classData, 0));
                    } else {
                        // An empty class list from a successful response is treated as bad server
                        // data and reported in an error dialog.
                        ApplicationException e = new ApplicationException(getString(R.string.server_data_error));
                        dialogHelper.showErrorDialog(e);
                    }
                }
            }
        });
        asyncGetClassesRequest.execute();
    }

    private void getAsyncGetWaitlistEntriesRequest() {
        if (asyncGetWaitlistEntriesRequest != null) {
            asyncGetWaitlistEntriesRequest.cancel();
        }

        // With no client id, no waitlist request is made. The progress indications are stopped
        // and the list is redrawn straight away.
        if (credentialsManager.getClientId() != null) {
            String clientID = credentialsManager.getClientId();
            asyncGetWaitlistEntriesRequest = new AsyncGetWaitlistEntriesSQLRequest(clientID, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("GetWaitlistEntries error=" + error);
                    // On error the swipe indicator is stopped. In the classes view the loaded
                    // visits are still drawn.
                    if (selectedMenuButtonID != R.id.menu_waitlists) {
                        updateListWithVisits(visits);
                    }
                    refreshLayout.setRefreshing(false);

                    dialogHelper.hideModalProgressDialog();
                    asyncGetWaitlistEntriesRequest = null;
                }
            }, new Response.Listener<GetWaitlistEntriesResponse>() {
                @Override
                public void onResponse(GetWaitlistEntriesResponse response) {
                    Timber.d("GetWaitlistEntries response=" + response);
                    waitlistVisits.clear();
                    // The new entries replace the old ones only on a response; an error response
                    // leaves the previous waitlist in place.
                    waitlistVisits.addAll(response.getWaitlistEntries());

                    // HACK: Cross-reference to display unconfirmed waitlists
                    hackVisitsWithUnconfirmedWaitlists();

                    // Only one list is drawn per refresh, chosen by the menu id, even though both
                    // lists were loaded.
                    if (selectedMenuButtonID == R.id.menu_waitlists) {
                        updateListWithWaitlists(waitlistVisits);
                        refreshLayout.setRefreshing(false);
                    } else {
                        updateListWithVisits(visits);
                        refreshLayout.setRefreshing(false);
                    }

                    dialogHelper.hideModalProgressDialog();
                    asyncGetWaitlistEntriesRequest = null;
                }
            });
            asyncGetWaitlistEntriesRequest.execute();
        } else {
            asyncGetWaitlistEntriesRequest = null;
            if (selectedMenuButtonID == R.id.menu_waitlists) {
                updateListWithWaitlists(waitlistVisits);
            } else {
                updateListWithVisits(visits);
            }
            refreshLayout.setRefreshing(false);
            dialogHelper.hideModalProgressDialog();
        }
    }

    /**
     * Entries with position 0 are removed from waitlistVisits, and their confirmed flag is copied
     * to the first visit with the same class id. For example, with entries (position 0, class 7)
     * and (position 2, class 9) and one visit for class 7, that visit takes the first entry's flag
     * and only the class 9 entry is left. Nothing changes when either list is null or empty.
     */
    private synchronized void hackVisitsWithUnconfirmedWaitlists() {
        if (visits != null && !visits.isEmpty() && waitlistVisits != null && !waitlistVisits.isEmpty()) {
            Iterator<WaitlistEntry> waitlistIterator = waitlistVisits.iterator();
            while (waitlistIterator.hasNext()) {
                WaitlistEntry waitlistEntry = waitlistIterator.next();
                if (waitlistEntry.getPosition() == 0) { // This is only for unconfirmed
                    waitlistIterator.remove();
                    for (int i = 0; i < visits.size(); i++) {
                        Visit visit = visits.get(i);

                        if (visit.getClassID() != null && visit.getClassID().equals(waitlistEntry.getClassID())) {
                            visit.setConfirmed(waitlistEntry.getConfirmed());
                            // Stops at the first match, so a second visit with the same class id
                            // keeps its own flag.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * on click event for list item shows details of the class
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Any menu id other than menu_classes is treated as the waitlist view, so the row is cast
        // to WaitlistEntry; this holds only while the adapter drawn matches the menu id.
        if (selectedMenuButtonID == R.id.menu_classes) {
            Visit item = (Visit) l.getItemAtPosition(position);
            openVisit(item);
        } else {
            WaitlistEntry item = (WaitlistEntry) l.getItemAtPosition(position);
            openWaitlist(item);
        }
    }

    /**
     * Uses the visit's class id and start time to look up the class.
     */
    private void openVisit(Visit visit) {
        Integer classID = visit.getClassID();
        Long visitID = visit.getId();
        Date startDate = visit.getStartDateTime();
        getAsyncGetClassesRequest(visitID, classID, startDate);
    }

    /**
     * The entry's own id is passed as the visit id, so in waitlist mode the opened class carries
     * this entry's id.
     */
    private void openWaitlist(WaitlistEntry item) {
        Integer classID = item.getClassID();
        Long visitID = item.getID();
        Date startDate = item.getStartDateTime();
        getAsyncGetClassesRequest(visitID, classID, startDate);
    }
}
