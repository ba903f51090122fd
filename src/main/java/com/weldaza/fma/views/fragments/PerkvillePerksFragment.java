/*
 * Lists Perkville perks with pull-to-refresh. The list is filled either from a perk list passed in
 * the arguments when the view is created or from a fresh perks request on each refresh. Both
 * sources go through processPerks, which drops filtered perks, puts redeemable ones first in
 * ascending order followed by earnable ones, and installs a new adapter. Credentials are read from
 * the gym settings each time a refresh starts.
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
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.GetPerksRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvillePerksFragment extends FMAListFragment {

    /**
     * Argument key for a Serializable ArrayList<Perk>; without it the list stays empty until the
     * user pulls to refresh.
     */
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";

    private DialogHelper dialogHelper;

    private GetPerksRequest getPerksRequest;

    private SwipeRefreshLayout refreshLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_perks, container, false);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipe_container);
        refreshLayout.setColorSchemeResources(R.color.primaryAction,
                R.color.navigationBarBackground, R.color.neutralAction, R.color.contactAction);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchPerks();
            }
        });

        // Show icon in empty view.
        TextView emptyView = (TextView) v.findViewById(android.R.id.empty);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        Bundle args = getArguments();
        if (null != args && args.containsKey(ARGS_PERKS)) {
            @SuppressWarnings("unchecked")
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            processPerks(perks);
        }

        return v;
    }

    private void processPerks(List<Perk> perks) {
        // A list that never arrived counts as empty.
        if (perks == null) {
            perks = new ArrayList<>();
        }
        List<Perk> earnablePerks = new ArrayList<>();
        List<Perk> redeemablePerks = new ArrayList<>();

        // The list passed in is sorted in place with POINT_DESC first, so the earnable perks are
        // collected in that order; the redeemable ones are re-sorted with POINT_ASC below.
        Collections.sort(perks, PerkSortOrder.POINT_DESC.getComparator());

        // Perks matched by filterValues are removed from the passed list itself. Perks that are
        // neither EARN nor REDEEM stay in it but never reach the adapter.
        for (Iterator<Perk> iterator = perks.iterator(); iterator.hasNext();) {
            Perk perk = iterator.next();

            if (PerkFilters.filterValues(perk)) {
                iterator.remove();
                continue;
            }

            if (PerkFilters.filterByType(perk, "EARN")) {
                earnablePerks.add(perk);
                continue;
            }

            if (PerkFilters.filterByType(perk, "REDEEM")) {
                redeemablePerks.add(perk);
                continue;
            }
        }

        Collections.sort(redeemablePerks, PerkSortOrder.POINT_ASC.getComparator());

        // A fresh adapter replaces the previous one on each call, with every redeemable perk
        // placed ahead of every earnable one.
        PerksArrayAdapter perksArrayAdapter = new PerksArrayAdapter(getActivity(), null);

        perksArrayAdapter.addAllItems(redeemablePerks);
        perksArrayAdapter.addAllItems(earnablePerks);

        setListAdapter(perksArrayAdapter);
    }

    private void fetchPerks() {
        // The spinner is shown here and cleared by both the response listener and the error
        // listener.
        refreshLayout.setRefreshing(true);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = credentialsManager.getGymInfo() != null ?
                credentialsManager.getGymInfo().getSettings() : null;

        // Without gym settings the business ID is an empty string and both credentials are null;
        // concatenation turns the ID into a String whatever its type.
        String perkvilleBusinessID = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
        String perkvilleUsername   = settings != null ? settings.getPerkvilleUsername()        : null;
        String perkvillePassword   = settings != null ? settings.getPerkvillePassword()        : null;

        getPerksRequest = new GetPerksRequest(perkvilleBusinessID,
                perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVGetPerksResponse>() {
                    @Override
                    public void onResponse(PKVGetPerksResponse pkvGetGetPerksResponse) {
                        // A null or unsuccessful response keeps the current list and only stops
                        // the spinner, without an error dialog.
                        if (pkvGetGetPerksResponse != null) {
                            if (pkvGetGetPerksResponse.isSuccess()) {
                                // getPerks may be null here, which processPerks takes as an empty
                                // list.
                                List<Perk> perks = pkvGetGetPerksResponse.getPerks();

                                processPerks(perks);
                            }
                        }

                        refreshLayout.setRefreshing(false);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // A network error shows a dialog and keeps the current list.
                        dialogHelper.showErrorDialog(volleyError);
                        refreshLayout.setRefreshing(false);
                    }
                });

        getPerksRequest.execute();
    }
}
