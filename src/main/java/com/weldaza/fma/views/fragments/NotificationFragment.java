/*
 * Shows the push messages sent to this device as a paged list. fetchMessages(page) requests one
 * page using the gym id and the device's push registration id. Page 1 replaces the list and later
 * pages append, with the message texts going to the adapter and their ids to messageIds at
 * matching positions. The scroll listener asks for lastPage + 1 once the user stops at the last
 * row, but only while hasMorePages is true and no request is running. Pull-to-refresh reloads page
 * 1, and a tap sends a read mark for the id at that row.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.api.json.GcmReadMessageRequest;
import com.weldaza.fma.server.api.json.GetAndroidMessagesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.galrelor.data.services.MBAuth;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * The notification inbox: the push messages the studio sent to this device, a page at a time
 * (the next page loads when the user scrolls to the end of the list). A tap marks the message
 * read.
 */
public class NotificationFragment extends FMAListFragment {

    /** The engage API counts message pages from 1. */
    private static final int FIRST_PAGE = 1;

    private DialogHelper dialogHelper;
    private SwipeRefreshLayout refreshLayout;
    private ArrayAdapter<String> adapter;
    /** The server's ids of the listed messages, in list order. */
    private final List<Long> messageIds = new ArrayList<>();
    /**
     * Non-null while a page request is running; the scroll listener waits for it to clear before
     * asking for another page.
     */
    private GetAndroidMessagesRequest messagesRequest;
    /**
     * The page of the latest response; the next scroll load asks for lastPage + 1.
     */
    private int lastPage;
    /**
     * True after a response with messages; an empty page or an error stops scroll loading until a
     * page 1 response with messages sets it again.
     */
    private boolean hasMorePages;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_notifications, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh starts over at page 1, and the list is cleared when that response
                // arrives.
                fetchMessages(FIRST_PAGE);
            }
        });

        // The adapter holds only the message texts; their ids are kept in messageIds at the same
        // positions.
        adapter = new ArrayAdapter<>(getActivity(), R.layout.notification_row, new ArrayList<String>());
        setListAdapter(adapter);
        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // The next page loads when the user has scrolled to the last message.
                if (scrollState == SCROLL_STATE_IDLE && hasMorePages && messagesRequest == null
                        && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
                    fetchMessages(lastPage + 1);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        // Page 1 loads each time the view is created.
        fetchMessages(FIRST_PAGE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The refresh layout and list belong to the destroyed view, so the pending request is
        // cancelled and cleared.
        if (messagesRequest != null) {
            messagesRequest.cancel();
            messagesRequest = null;
        }
    }

    private void fetchMessages(final int page) {
        String gcmId = GCMHelper.getRegistrationId(getActivity());
        if (gcmId.length() == 0) {
            // A device without a push registration has no messages.
            refreshLayout.setRefreshing(false);
            adapter.clear();
            messageIds.clear();
            hasMorePages = false;
            return;
        }
        if (messagesRequest != null) {
            // A new fetch, such as a refresh during a scroll load, cancels the one in flight;
            // lastPage only changes on a response, so a cancelled page is asked for again later.
            messagesRequest.cancel();
        }
        refreshLayout.setRefreshing(true);
        String gymId = getFMAApplication().getCredentialsManager().getGymId();
        messagesRequest = new GetAndroidMessagesRequest(gymId, gcmId, page,
                new Response.Listener<GetAndroidMessagesResponse>() {
                    @Override
                    public void onResponse(GetAndroidMessagesResponse response) {
                        messagesRequest = null;
                        refreshLayout.setRefreshing(false);
                        // The list is cleared only when the response arrives, so old rows stay
                        // visible while page 1 loads.
                        if (page == FIRST_PAGE) {
                            adapter.clear();
                            messageIds.clear();
                        }
                        lastPage = page;
                        // An empty or missing list ends paging: if page 3 comes back empty,
                        // lastPage becomes 3 and hasMorePages false, so scrolling asks for nothing
                        // more.
                        hasMorePages = response != null && response.getMessages() != null
                                && !response.getMessages().isEmpty();
                        if (hasMorePages) {
                            adapter.addAll(response.getMessages());
                            // Ids are added alongside the texts, because a tapped list position is
                            // used directly as an index into messageIds.
                            for (long id : response.getMessageIds()) {
                                messageIds.add(id);
                            }
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        messagesRequest = null;
                        refreshLayout.setRefreshing(false);
                        // After an error, further pages load only once a refresh succeeds.
                        hasMorePages = false;
                        dialogHelper.showErrorDialog(error);
                    }
                });
        messagesRequest.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The client id of the push registration: the signed-in user's, else empty.
        String clientId = MBAuth.getUser() != null ? String.valueOf(MBAuth.getUser().getId()) : "";
        // The id is looked up by list position; the result is only logged and the list is left
        // unchanged.
        new GcmReadMessageRequest(clientId, String.valueOf(messageIds.get(position)), new Response.Listener<Boolean>() {
            @Override
            public void onResponse(Boolean response) {
                Timber.d("Message marked read: " + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Timber.d("Marking the message read failed: " + error.getMessage());
            }
        }).execute();
    }
}
