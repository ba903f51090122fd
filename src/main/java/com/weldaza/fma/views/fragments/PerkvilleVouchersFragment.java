/*
 * Lists the user's vouchers sorted by the EXP_DATE_ASC comparator and reloads them on every resume
 * and on each swipe-to-refresh. fetchVouchers builds the request from the gym settings and the
 * client's email, and cancels any earlier request still pending, so only the newest reply fills
 * the list. onPause cancels the pending request and clears the field, so no reply is handled while
 * the screen is paused. The swipe spinner starts before each fetch and is stopped by both the
 * success listener and the error listener.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.model.enums.PKVVoucherSortOrder;
import com.weldaza.fma.server.api.json.perkville.PerkvilleGetVouchersRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.VouchersArrayAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Collections;
import java.util.List;

public class PerkvilleVouchersFragment extends FMAListFragment {

	/**
	 * Holds the request that may still be pending; it is set to null in onPause after being
	 * cancelled.
	 */
	private PerkvilleGetVouchersRequest perkvilleGetVouchersRequest;
	private DialogHelper dialogHelper;
    private SwipeRefreshLayout refreshLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dialogHelper = new DialogHelper(getActivity());
	}

    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_perkville_vouchers, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        // The refresh spinner cycles through these four colors while a fetch is running.
        refreshLayout.setColorSchemeResources(R.color.primaryAction, R.color.navigationBarBackground,
                R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchVouchers();
            }
        });

		// Uses the standard empty-view id, so this text and its large warning icon appear when the
		// adapter has no vouchers.
		TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
    	IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
        						.colorRes(R.color.menuPrimaryText)
        						.sizeDp(150);
		emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Fetching on every resume reloads the list each time the screen appears, including after
		// the redeem screen pushes it.
		fetchVouchers();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here keeps a reply that arrives after the pause from touching the list or the
		// spinner.
		if (perkvilleGetVouchersRequest != null) {
			perkvilleGetVouchersRequest.cancel();
			perkvilleGetVouchersRequest = null;
		}
	}
	
	private void fetchVouchers() {
        // The spinner is turned on for every fetch, including one started from onResume, not only
        // for swipes.
        refreshLayout.setRefreshing(true);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        String businessId = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        String username = settings != null ? settings.getPerkvilleUsername() : null;
        String password = settings != null ? settings.getPerkvillePassword() : null;
        String email = credentialsManager.getClient().getEmail();

		// A fetch started while another is pending cancels the older one, so the two replies
		// cannot both reach the list.
		if (perkvilleGetVouchersRequest != null) {
            perkvilleGetVouchersRequest.cancel();
        }
		perkvilleGetVouchersRequest = new PerkvilleGetVouchersRequest(businessId, email, username, password, new Response.Listener<PKVGetVouchersResponse>() {
			@Override
			public void onResponse(PKVGetVouchersResponse response) {
				// When the response fails, the previous adapter is kept; the
				// spinner still stops below.
				if (response != null && response.isSuccess()) {
					List<PKVVoucher> vouchers = response.getExpanded();
					// The list returned by getExpanded is sorted in place before it goes to the
					// adapter.
					Collections.sort(vouchers, PKVVoucherSortOrder.EXP_DATE_ASC.getComparator());

					// A new adapter replaces the old one on each successful reply, so the list
					// shows only the latest results.
					setListAdapter(new VouchersArrayAdapter(getActivity(), vouchers));
				}
                refreshLayout.setRefreshing(false);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A network error shows a dialog but leaves the current list unchanged.
				dialogHelper.showErrorDialog(error);
                refreshLayout.setRefreshing(false);
			}
		});
		perkvilleGetVouchersRequest.execute();
	}
}
