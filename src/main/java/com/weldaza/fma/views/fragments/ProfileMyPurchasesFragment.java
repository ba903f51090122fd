/*
 * Lists the client's purchases from the past year in a swipe-to-refresh list. The first setup and
 * every swipe call the same request method, which cancels any pending purchase request, shows a
 * modal dialog unless the swipe spinner is already on, and fetches sales from one year ago up to
 * now. A successful response replaces the shared purchase list, orders it, and sets a new adapter.
 * onPause cancels the pending request and stops both progress indicators.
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
import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.SaleItem;
import com.weldaza.fma.server.api.xml.AsyncGetPurchasesRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ProfileMyPurchasesAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import timber.log.Timber;

public class ProfileMyPurchasesFragment extends ProfileAbstractListFragment {

    private CredentialsManager credentialsManager;

    /**
     * Refilled in place on each successful response and then handed to the new adapter.
     */
    private List<SaleItem> purchases = new ArrayList<SaleItem>();

    /**
     * Non-null only while a request is pending; both callbacks and onPause reset it to null.
     */
    private AsyncGetPurchasesRequest asyncGetPurchasesRequest;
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
        View v = inflater.inflate(R.layout.fragment_profile_mypurchases, container, false);
        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getAsyncGetClientsRequest(credentialsManager.getClientId());
            }
        });

        // Only the icon is set on the empty view; its text comes from the layout.
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);
        return v;
    }

    @Override
    public void initialSetup() {
        getAsyncGetClientsRequest(credentialsManager.getClientId());
    }

    @Override
    public void onPause() {
        super.onPause();

        // cancel any pending asynctasks
        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
            asyncGetPurchasesRequest = null;
        }

        // stop any progress indications
        refreshLayout.setRefreshing(false);
        dialogHelper.hideModalProgressDialog();
    }

    private void getAsyncGetClientsRequest(final String clientID) {
        if (asyncGetPurchasesRequest != null) {
            asyncGetPurchasesRequest.cancel();
        }

        // For a client who is not a subscriber, no request is sent and no adapter is set; only the
        // swipe spinner is stopped.
        if (!credentialsManager.isSubscriberUser()) {
            refreshLayout.setRefreshing(false);
        } else {
            if (!refreshLayout.isRefreshing()) {
                dialogHelper.showModalProgressDialog();
            }

            Calendar c = new GregorianCalendar();
            // The start date is the current moment moved back one calendar year, and the end date
            // is the current moment.
            c.add(Calendar.YEAR, -1);
            Date fromDate = c.getTime();
            Date toDate = Calendar.getInstance().getTime();

            asyncGetPurchasesRequest = new AsyncGetPurchasesRequest(fromDate, toDate, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Timber.d("GetClientsRequest error=" + error);
                    asyncGetPurchasesRequest = null;
                    dialogHelper.hideModalProgressDialog();
                    dialogHelper.showConnectionErrorDialog();
                    refreshLayout.setRefreshing(false);
                }
            }, new Response.Listener<GetPurchasesResponse>() {
                @Override
                public void onResponse(GetPurchasesResponse response) {
                    dialogHelper.hideModalProgressDialog();
                    Timber.d("GetPurchasesRequest response=" + response);
                    asyncGetPurchasesRequest = null;
                    if (response.isSuccess()) {
                        purchases.clear();
                        purchases.addAll(response.getSaleItems());

                        // Sorting with the date comparator and then reversing gives the
                        // comparator's order backwards.
                        Collections.sort(purchases, GetPurchasesResponse.getSaleItemComparatorByDate());
                        Collections.reverse(purchases);

                        setListAdapter(new ProfileMyPurchasesAdapter(getActivity(), credentialsManager, purchases));
                    }
                    // The spinner is stopped on both success and failure; a failed response leaves
                    // the earlier list in place.
                    refreshLayout.setRefreshing(false);
                }
            });
            asyncGetPurchasesRequest.execute();
        }
    }
}
