/*
 * Lists the free start times of one session type, fetched with AsyncGetActiveSessionTimesRequest
 * for the span from now to a number of days ahead, grouped under a header per day. A request
 * starts on every resume, on pull-to-refresh and on the retry button; each new request cancels the
 * previous one and onPause cancels any pending one, while the listeners clear the shared request
 * field when they finish. A successful response is turned into ScheduleItems by
 * createScheduleItems and placed in one adapter that outlives the view, and any failure shows an
 * error text with a retry button. A click on a time opens the appointment detail screen for that
 * item.
 */
package com.weldaza.fma.views.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.accounts.GymCredentials;
import com.weldaza.fma.model.GetActiveSessionTimesResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.ScheduleItem;
import com.weldaza.fma.model.SessionType;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.model.Time;
import com.weldaza.fma.server.api.xml.AsyncGetActiveSessionTimesRequest;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.SectionArrayAdapter;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import timber.log.Timber;

/**
 * The free start times of one appointment (session) type from now until the gym's
 * appointments-days-ahead setting, by day. Each time is a ScheduleItem of the staff member free
 * then, running to that staff member's last free time of its day, so the detail screen (opened on
 * a click) offers the start times from the chosen one on.
 */
public class ScheduleAppointmentItemsFragment extends FMAListFragment {

    /**
     * NavigationActivityHelper.getAppointmentTimesFragment stores the session type under this
     * ScheduleClassDetail-prefixed key.
     */
    public static final String ARGS_SESSION_TYPE = "ScheduleClassDetail.ARGS_SESSION_TYPE";

    /** Days searched when the gym settings give none. */
    private static final int DEFAULT_DAYS_AHEAD = 7;

    /**
     * Read from the arguments in onCreate; getActiveSessionTimes and createScheduleItems
     * dereference it, so the fragment has to be created with ARGS_SESSION_TYPE set.
     */
    private SessionType sessionType;
    private CredentialsManager credentialsManager;

    /**
     * The request in flight, or null when none is running; both listeners and onPause reset it to
     * null.
     */
    private AsyncGetActiveSessionTimesRequest asyncGetActiveSessionTimesRequest;
    /**
     * Kept on the fragment instead of the view, so onViewCreated can reattach it and the earlier
     * times stay visible while a reload runs.
     */
    private ScheduleItemsAdapter adapter;

    private SwipeRefreshLayout refreshLayout;
    private TextView stateText;
    private Button retryButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            sessionType = (SessionType) args.getSerializable(ARGS_SESSION_TYPE);
        }
        credentialsManager = getFMAApplication().getCredentialsManager();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_schedule_list, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getActiveSessionTimes();
            }
        });
        stateText = (TextView) v.findViewById(R.id.schedule_state_text);
        retryButton = (Button) v.findViewById(R.id.schedule_retry_button);
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActiveSessionTimes();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // When the view is recreated, for example on returning from the detail screen, the
        // previous adapter is reattached before the reload from onResume finishes.
        if (adapter != null) {
            setListAdapter(adapter);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Times are reloaded on every resume, so a slot booked in the meantime does not stay
        // listed.
        getActiveSessionTimes();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancels the pending request and forgets it, so the next getActiveSessionTimes starts
        // from a clean state.
        if (asyncGetActiveSessionTimesRequest != null) {
            asyncGetActiveSessionTimesRequest.cancel();
            asyncGetActiveSessionTimesRequest = null;
        }
        // Stops the spinner, since a cancelled request will not reach the listeners that would
        // otherwise stop it.
        refreshLayout.setRefreshing(false);
    }

    private void getActiveSessionTimes() {
        // Cancels any request still running, so repeated refreshes do not leave several requests
        // competing to fill the list.
        if (asyncGetActiveSessionTimesRequest != null) {
            asyncGetActiveSessionTimesRequest.cancel();
        }
        // The loading text is shown only when nothing is listed yet; when times are already shown,
        // the refresh spinner alone marks the reload and the list stays in place.
        if (adapter == null || adapter.isEmpty()) {
            showState(R.string.screens_b_loading, false);
        }
        refreshLayout.setRefreshing(true);

        GymSettings settings = credentialsManager.getGymInfo() != null ? credentialsManager.getGymInfo().getSettings() : null;
        // The gym setting is used only when it is positive; a zero or negative value, or missing
        // settings, give 7 days, and a setting of 14 searches 14 days.
        int daysAhead = settings != null && settings.getAppointmentsDaysAhead() > 0 ? settings.getAppointmentsDaysAhead() : DEFAULT_DAYS_AHEAD;
        Date fromDate = new Date();
        Calendar calendar = Calendar.getInstance();
        // Adds whole calendar days to the current moment, so toDate keeps the current time of day,
        // e.g. 10:30 now gives 10:30 seven days later.
        calendar.add(Calendar.DAY_OF_YEAR, daysAhead);
        Date toDate = calendar.getTime();

        asyncGetActiveSessionTimesRequest = new AsyncGetActiveSessionTimesRequest(sessionType.getId(), fromDate, toDate,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Timber.d("GetActiveSessionTimes error=" + error);
                        asyncGetActiveSessionTimesRequest = null;
                        refreshLayout.setRefreshing(false);
                        showState(R.string.screens_b_appointment_times_error, true);
                    }
                }, new Response.Listener<GetActiveSessionTimesResponse>() {
                    @Override
                    public void onResponse(GetActiveSessionTimesResponse response) {
                        Timber.d("GetActiveSessionTimes response=" + response);
                        asyncGetActiveSessionTimesRequest = null;
                        refreshLayout.setRefreshing(false);
                        // A response that reports no success shows the same error and retry button
                        // as a network failure.
                        if (response.isSuccess()) {
                            showScheduleItems(createScheduleItems(response.getTimes()));
                        } else {
                            showState(R.string.screens_b_appointment_times_error, true);
                        }
                    }
                });
        asyncGetActiveSessionTimesRequest.execute();
    }

    private void showScheduleItems(List<ScheduleItem> items) {
        if (adapter == null) {
            adapter = new ScheduleItemsAdapter(getActivity(), items);
        } else {
            adapter.clear();
            adapter.addAllItems(items);
        }
        // After a successful load the state text switches to the no-times message and the retry
        // button is hidden.
        showState(R.string.screens_b_appointment_no_times, false);
        // The adapter is set only the first time; later loads refill the same adapter in place.
        if (getListAdapter() != adapter) {
            setListAdapter(adapter);
        }
    }

    /**
     * One item per free time, in time order, with the staff member free then (the booking names
     * that staff). An item starts at its time, ends the session type's length later, and may be
     * booked until the same staff member's last free time of that day.
     */
    private List<ScheduleItem> createScheduleItems(List<Time> times) {
        // Times without a date are dropped because both the sort and the day comparison need one;
        // a null list gives an empty result.
        List<Time> sorted = new ArrayList<Time>();
        if (times != null) {
            for (Time time : times) {
                if (time.getDateTime() != null) {
                    sorted.add(time);
                }
            }
        }
        Collections.sort(sorted, new Comparator<Time>() {
            @Override
            public int compare(Time first, Time second) {
                return first.getDateTime().compareTo(second.getDateTime());
            }
        });

        Location location = getGymLocation();
        List<ScheduleItem> items = new ArrayList<ScheduleItem>();
        // For each time, the later times of the same day are scanned, and the last one with the
        // same staff id becomes bookableEnd. Example: 9:00 A, 9:30 B, 10:00 A, 11:00 A gives the
        // 9:00 item a bookable end of 11:00, while 9:30 B keeps 9:30. Because the list is sorted,
        // the scan stops at the first time on another day.
        for (int i = 0; i < sorted.size(); i++) {
            Date start = sorted.get(i).getDateTime();
            // A time without staff gets an empty Staff; in the match below, a later time without
            // staff counts as id 0.
            Staff staff = sorted.get(i).getStaff() != null ? sorted.get(i).getStaff() : new Staff();
            Date bookableEnd = start;
            for (int j = i + 1; j < sorted.size() && isSameDay(start, sorted.get(j).getDateTime()); j++) {
                Staff other = sorted.get(j).getStaff();
                if ((other != null ? other.getId() : 0) == staff.getId()) {
                    bookableEnd = sorted.get(j).getDateTime();
                }
            }
            Date end = start;
            // The default length is in minutes, so 45 puts the end 2,700,000 ms after the start;
            // with no length the end equals the start.
            if (sessionType.getDefaultTimeLength() != null) {
                end = new Date(start.getTime() + sessionType.getDefaultTimeLength() * 60000L);
            }

            ScheduleItem item = new ScheduleItem();
            item.setSessionType(sessionType);
            item.setStaff(staff);
            item.setLocation(location);
            item.setStartDateTime(start);
            item.setEndDateTime(end);
            item.setBookableEndDateTime(bookableEnd);
            items.add(item);
        }
        return items;
    }

    /**
     * The studio location of the chosen gym among the stored locations; the first stored one, or
     * one made from the gym's contact, when it is not there.
     */
    private Location getGymLocation() {
        GymCredentials credentials = credentialsManager.getGymCredentials();
        String locationId = credentials != null ? credentials.getLocationid() : null;
        List<Location> locations = credentialsManager.getLocations();
        if (locations != null && !locations.isEmpty()) {
            for (Location location : locations) {
                // Ids are compared as strings because the credential stores the location id as
                // text, so a Location with id 12 matches "12".
                if (location.getId() != null && location.getId().toString().equals(locationId)) {
                    return location;
                }
            }
            // When the stored locations do not include the gym's id, the first stored one is used.
            return locations.get(0);
        }
        Location location = new Location();
        try {
            // Integer.valueOf throws for a non-numeric id; that case is logged and leaves the id
            // unset, and the location still gets a name below.
            location.setId(locationId != null ? Integer.valueOf(locationId) : null);
        } catch (NumberFormatException e) {
            Timber.d("Location id is not a number: " + locationId);
        }
        if (credentialsManager.getGymInfo() != null && credentialsManager.getGymInfo().getContact() != null) {
            location.setName(credentialsManager.getGymInfo().getContact().getTitle());
        }
        return location;
    }

    private static boolean isSameDay(Date first, Date second) {
        // Compares year and day of year in the default time zone, so 23:59 and 00:01 on the next
        // day count as different days.
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private void showState(int textId, boolean showRetry) {
        // Returns when the fragment has no view, so a response that arrives late does not set text
        // on views that are no longer shown.
        if (getView() == null) {
            return;
        }
        stateText.setText(textId);
        retryButton.setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Object item = l.getItemAtPosition(position);
        // Only ScheduleItem rows open the detail screen; any other row is ignored.
        if (item instanceof ScheduleItem) {
            ((MainNavigationActivity) getActivity()).addFragmentToStack(
                    NavigationActivityHelper.getAppointmentDetailFragment((ScheduleItem) item));
        }
    }

    /**
     * The free times under a header per day.
     */
    private static class ScheduleItemsAdapter extends SectionArrayAdapter<ScheduleItem> {
        /**
         * Start times are shown with the app's supported time format, created once for each
         * adapter.
         */
        private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

        ScheduleItemsAdapter(Context context, List<ScheduleItem> items) {
            super(context, R.layout.appointment_header_row, android.R.id.text1, items, new Sectionizer<ScheduleItem>() {
                // Each item's header text is its start day as weekday, slash, month name and day
                // in the default locale, upper-cased; items with the same text fall under one
                // header.
                private final DateFormat formatter = new SimpleDateFormat("EEEE / MMMM dd");

                @Override
                public String getSection(ScheduleItem item) {
                    return formatter.format(item.getStartDateTime()).toUpperCase();
                }
            });
        }

        @Override
        protected int getItemResource(int position) {
            return R.layout.schedule_appointment_item_row;
        }

        @Override
        protected void createItemViewHolder(int position, View convertView) {
            ItemHolder holder = new ItemHolder();
            holder.time = (TextView) convertView.findViewById(R.id.appointment_item_time);
            holder.length = (TextView) convertView.findViewById(R.id.appointment_item_length);
            IconTextView arrow = (IconTextView) convertView.findViewById(R.id.appointment_item_arrow);
            // The arrow icon never changes, so it is set once when the holder is created instead
            // of on every bind.
            arrow.setText(Iconify.IconValue.fa_chevron_right.formattedName());
            convertView.setTag(holder);
        }

        @Override
        protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
            ItemHolder holder = (ItemHolder) convertView.getTag();
            ScheduleItem item = getItem(position);
            holder.time.setText(timeFormatter.format(item.getStartDateTime()));
            Integer length = item.getSessionType().getDefaultTimeLength();
            // The length is shown only when it is set and positive; otherwise the view is removed
            // from the row.
            if (length != null && length > 0) {
                holder.length.setText(getContext().getString(R.string.screens_b_appointment_time_length, length));
                holder.length.setVisibility(View.VISIBLE);
            } else {
                holder.length.setVisibility(View.GONE);
            }
        }

        @Override
        protected CharSequence getEmptySectionText() {
            return null;
        }
    }

    /**
     * Caches a row's text views; createItemViewHolder stores it as the row's tag and bindItemView
     * reads it back.
     */
    private static class ItemHolder {
        TextView time;
        TextView length;
    }
}
