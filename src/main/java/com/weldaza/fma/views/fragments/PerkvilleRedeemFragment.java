/*
 * Shows the perks passed in through the fragment arguments as a checkable list and lets the user
 * turn the checked one into a voucher. onCreateView reads the perks and the user's entity from the
 * arguments. It keeps only REDEEM perks, sorts them with the POINT_ASC comparator and installs
 * them in a PerksArrayAdapter. The redeem button stays disabled until onListItemClick sees a
 * checked row, and pressing it opens a confirmation dialog whose positive button alone sends the
 * redeem request. A successful reply replaces this screen with the vouchers screen.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.model.PKVRedeemPointsResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.PerkvilleRedeemPointsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.fragments.adapters.PerksArrayAdapter;
import com.weldaza.fma.views.fragments.dialogs.VoucherConfirmationFragmentDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PerkvilleRedeemFragment extends FMAListFragment {
    /**
     * Argument key for an ArrayList of Perk, read with getSerializable, so the list must be stored
     * as a Serializable.
     */
    public static final String ARGS_PERKS = "PerkvillePerksFragment.ARGS_PERKS";
    public static final String ARGS_PKV_ENTITY = "PerkvillePerksFragment.ARGS_PKV_ENTITY";
    private PerkvilleRedeemPointsRequest perkvilleRedeemPointsRequest;
    private DialogHelper dialogHelper;
    /**
     * The user's entity from the arguments; it is used only to build the confirmation dialog.
     */
    private PKVEntity userEntity;
    private Button redeemPoints;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, once an activity is attached, because the request callbacks and the
        // progress spinner both use this helper.
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_redeem, container, false);

        Bundle args = getArguments();
        // Both keys must be present; if either is missing, no adapter is installed and userEntity
        // stays null, and that null value is later passed to the confirmation dialog.
        if (args != null && args.containsKey(ARGS_PERKS) && args.containsKey(ARGS_PKV_ENTITY)) {
            ArrayList<Perk> perks = (ArrayList<Perk>) args.getSerializable(ARGS_PERKS);
            // A null perk list becomes an empty one, so processPerks always gets a list and an
            // adapter is always set.
            processPerks(perks != null ? perks : new ArrayList<Perk>());
            userEntity = (PKVEntity) args.getSerializable(ARGS_PKV_ENTITY);
        }

        int successColor = ContextCompat.getColor(getContext(), R.color.successAction);

        redeemPoints = (Button) v.findViewById(R.id.pkv_redeem_points);
        FMAButtonHelper.setButtonBackgroundColor(redeemPoints, successColor);

        redeemPoints.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the row the ListView marks as checked, not the last row tapped; the button
                // is enabled only while onListItemClick finds a checked position, so the index is
                // valid when this runs.
                int checkedItemIndex = getListView().getCheckedItemPosition();
                Perk perk = (Perk)getListView().getItemAtPosition(checkedItemIndex);

                displayConfirmationDialog(perk);
            }
        });

        //no item is checked by default, don't allow redemption
        redeemPoints.setEnabled(false);
        return v;
    }

    private void processPerks(List<Perk> perks) {
        // filter out non-redeem perks
        List<Perk> redeem = new ArrayList<>();
        for (Perk perk : perks) {
            // A perk is kept only when the type filter accepts it for "REDEEM"; all others are
            // dropped before sorting.
            if (PerkFilters.filterByType(perk, "REDEEM")) {
                redeem.add(perk);
            }
        }
        // sort fetched perks
        Collections.sort(redeem, PerkSortOrder.POINT_ASC.getComparator());

        // The adapter starts with no items and is then filled from the sorted list, so the list
        // order follows the comparator.
        PerksArrayAdapter adapter = new PerksArrayAdapter(getActivity(), null);
        adapter.addAllItems(redeem);
        setListAdapter(adapter);

    }

    private void redeemPoints(Perk perk) {
        // The modal spinner is shown before the request is built; the success listener and the
        // error listener each hide it.
        dialogHelper.showModalProgressDialog();
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }

        String email = credentialsManager.getClient().getEmail();

        // The location ID joins the site ID and the location ID with no separator, so site "12"
        // and location "3" give "123".
        String locationID = String.format("%1$s%2$s", credentialsManager.getGymCredentials().getSiteid(), credentialsManager.getGymCredentials().getLocationid());
        String perkID = String.valueOf(perk.getId());
        // Concatenating with "" turns the business ID into a String whatever type the getter
        // returns; without gym info or settings, it is the empty string.
        String businessId = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        // Without gym info or settings, the username and password are passed to the request as
        // null.
        String username = settings != null ? settings.getPerkvilleUsername() : null;
        String password = settings != null ? settings.getPerkvillePassword() : null;

        perkvilleRedeemPointsRequest = new PerkvilleRedeemPointsRequest(email, perkID, locationID, businessId, username, password,
                new Response.Listener<PKVRedeemPointsResponse>() {
            @Override
            public void onResponse(PKVRedeemPointsResponse response) {
                dialogHelper.hideModalProgressDialog();

                if (response != null) {
                    if (response.isSuccess()) {
                        // Success is judged only by isSuccess on the reply; the reply carries no
                        // further data that this code reads.
                        String message = getString(R.string.pkv_voucher_created);
                        dialogHelper.showSuccessDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The success dialog's button pops this fragment before pushing
                                // the vouchers screen, so Back from the vouchers does not return
                                // to this list.
                                MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                                activity.popFragmentStack();
                                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleVouchersFragment());
                            }
                        });
                    } else {
                        // If the error indicates the user does not have sufficient points, show a
                        // localized message; otherwise use the message from the returned dataset.
                        PKVErrorCode error = response.getErrors().get(0);
                        // Only the first error in the reply is shown; the server's message is used
                        // unless the error code is the not-enough-points case.
                        String message = error.getMessage();
                        if (error.getCodeType() == PKVErrorCode.PKVErrorCodes.PKVNotEnoughPointsError) {
                            message = getString(R.string.pkv_voucher_message_not_enough);
                        }
                        dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), new Throwable(message));
                    }
                } else {
                    // A null reply gets the generic server-data error text rather than any message
                    // from the server.
                    dialogHelper.showErrorDialog(getString(R.string.dialog_error_title), new Throwable(getString(R.string.server_data_error)));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showErrorDialog(error);
            }
        });

        // The request runs asynchronously; the progress dialog stays up until one of the two
        // listeners fires.
        perkvilleRedeemPointsRequest.execute();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        int checkedItemIndex = l.getCheckedItemPosition();
        // The enabled state is recomputed on every tap, so a tap that leaves no row checked
        // disables the button again.
        redeemPoints.setEnabled(checkedItemIndex != ListView.INVALID_POSITION);

    }

    private void displayConfirmationDialog(final Perk selectedPerk) {

        DialogFragment confirmationDialog = VoucherConfirmationFragmentDialog.newInstance(R.string.pkv_redeem_points, userEntity, selectedPerk,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the positive button redeems; any other button closes the dialog and
                        // sends nothing.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                redeemPoints(selectedPerk);
                                break;
                            default:
                                break;
                        }
                    }
                });
        // The dialog is shown through the activity, and the confirmation listener keeps the
        // selected perk for the request.
        DialogHelper.showFragmentDialog(getActivity(), confirmationDialog);
    }
}
