/*
 * Shows a member's Perkville points balance and progress toward the next redeemable perk, and
 * opens related perk screens from four buttons. Each resume hides the main screen behind a loading
 * view and starts a chain of two requests. First, fetchPerks filters the perk list and picks
 * nextPerk. On any non-null response it calls fetchUserBalance, which calls showMainScreen for an
 * active account or switches to the subscribe fragment otherwise. The perks list, nextPerk and
 * pkvUserEntity written by these callbacks are later read by showMainScreen and handleButton, and
 * onPause cancels whichever request is still pending.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GetBalanceResponse;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.model.enums.PerkSortOrder;
import com.weldaza.fma.model.filters.PerkFilters;
import com.weldaza.fma.server.api.json.perkville.GetPKVBalanceRequest;
import com.weldaza.fma.server.api.json.perkville.GetPerksRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.MainNavigationActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PerkvilleMainFragment extends PerkvilleFragment {

    final Handler mHandler = new Handler();

    private TextView perkProgressPoints;
    private TextView perkPoints;
    private TextView userName;
    private TextView email;
    private TextView nextAvailablePerk;
    private ProgressBar perksProgress;
    private ImageView pkvArrow;
    private IconTextView awesomeIcon;
    private ViewGroup loadingScreen;
    private ViewGroup mainScreen;
    private Button buttonRedeem;

    private DialogHelper dialogHelper;

    private GetPKVBalanceRequest getPKVBalanceRequest;
    private GetPerksRequest getPerksRequest;

    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    /**
     * Account returned by the balance request; it is set before showMainScreen reads its balance
     * and name, and it is handed to the redeem screen.
     */
    private PKVEntity pkvUserEntity;

    /**
     * Perk list from the last successful perks response, with entries matched by
     * PerkFilters.filterValues removed; it is passed to the earning, refer-friends and redeem
     * screens.
     */
    private ArrayList<Perk> perks;

    /**
     * First REDEEM perk after sorting with PerkSortOrder.POINT_ASC, or null when the filtered list
     * holds none; it drives the progress bar, the status text and the redeem button.
     */
    private Perk nextPerk;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = credentialsManager.getGymInfo() != null ?
                credentialsManager.getGymInfo().getSettings() : null;

        // Concatenating with an empty string turns the business ID into a String whatever its
        // type. Without gym settings the ID is empty and the username and password are null, and
        // these values go unchanged into both requests.
        perkvilleBusinessID = settings != null ? "" + settings.getPerkvilleBusinessID() : "";
        perkvilleUsername   = settings != null ? settings.getPerkvilleUsername()        : null;
        perkvillePassword   = settings != null ? settings.getPerkvillePassword()        : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_perkville_main, container, false);

        loadingScreen   = (ViewGroup) v.findViewById(R.id.perkville_loading);
        mainScreen      = (ViewGroup) v.findViewById(R.id.perkville_main);
        perksProgress = (ProgressBar) v.findViewById(R.id.pkv_progress);
        perkProgressPoints = (TextView) v.findViewById(R.id.pkv_progress_points);
        perkPoints = (TextView) v.findViewById(R.id.pkv_points);
        userName = (TextView) v.findViewById(R.id.pkv_name);
        email = (TextView) v.findViewById(R.id.pkv_email);
        nextAvailablePerk = (TextView) v.findViewById(R.id.pkv_available_perk);
        pkvArrow = (ImageView) v.findViewById(R.id.pkv_arrow);
        awesomeIcon = (IconTextView) v.findViewById(R.id.pkv_success);

        final int successColor = ContextCompat.getColor(getContext(), R.color.successAction);

        View.OnClickListener buttonClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButton((Button) v);
            }
        };

        Button button;

        button = (Button) v.findViewById(R.id.earning);
        FMAButtonHelper.setButtonBackgroundColor(button, successColor);
        button.setOnClickListener(buttonClickListener);

        button = (Button) v.findViewById(R.id.refer_friends);
        FMAButtonHelper.setButtonBackgroundColor(button, successColor);
        button.setOnClickListener(buttonClickListener);

        button = (Button) v.findViewById(R.id.vouchers);
        FMAButtonHelper.setButtonBackgroundColor(button, successColor);
        button.setOnClickListener(buttonClickListener);

        // The redeem button is also kept in a field so showMainScreen can show it only when the
        // balance covers nextPerk.
        button = buttonRedeem = (Button) v.findViewById(R.id.redeem);
        FMAButtonHelper.setButtonBackgroundColor(button, successColor);
        button.setOnClickListener(buttonClickListener);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pending requests are cancelled and their references cleared, so onResume starts a new
        // chain from the perks request.
        if (null != getPKVBalanceRequest) {
            getPKVBalanceRequest.cancel();
            getPKVBalanceRequest = null;
        }

        if (null != getPerksRequest) {
            getPerksRequest.cancel();
            getPerksRequest = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loading view stays up until showMainScreen runs or a null perks response hides it.
        mainScreen.setVisibility(View.GONE);
        loadingScreen.setVisibility(View.VISIBLE);

        fetchPerks();
    }

    private void fetchUserBalance() {
        // A previous balance request is cancelled before a new one replaces it, so at most one is
        // tracked at a time.
        if (null != getPKVBalanceRequest) {
            getPKVBalanceRequest.cancel();
        }

        getPKVBalanceRequest = new GetPKVBalanceRequest(perkvilleBusinessID, getEmail(),
                perkvilleUsername, perkvillePassword,
                new Response.Listener<GetBalanceResponse>() {
                    @Override
                    public void onResponse(GetBalanceResponse getBalanceResponse) {
                        // Cleared on completion so a later onPause does not cancel a request that
                        // has already answered.
                        getPKVBalanceRequest = null;
                        boolean isSuccess = false;

                        if (getBalanceResponse != null && getBalanceResponse.isSuccess()) {
                            pkvUserEntity = getBalanceResponse.getEntity();
                            // An inactive account, an unsuccessful response and a null response
                            // all leave isSuccess false and fall through to the subscribe screen
                            // below.
                            if (pkvUserEntity.isActive()) {
                                isSuccess = true;

                                showMainScreen();
                            }
                        }

                        if (!isSuccess) {
                            // No active Perkville account; go to the subscribe flow.
                            MainNavigationActivity activity = (MainNavigationActivity) getActivity();
                            activity.switchFragment(PerkvilleSubscribeFragment.class.getName());
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        // On a network error only the dialog is shown; the loading view stays
                        // visible and no switch to the subscribe screen happens.
                        dialogHelper.showErrorDialog(volleyError);
                    }
                });

        getPKVBalanceRequest.execute();
    }

    private void fetchPerks() {
        if (null != getPerksRequest) {
            getPerksRequest.cancel();
        }

        getPerksRequest = new GetPerksRequest(perkvilleBusinessID,
                perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVGetPerksResponse>() {
                    @Override
                    public void onResponse(PKVGetPerksResponse pkvGetGetPerksResponse) {
                        if (pkvGetGetPerksResponse != null) {
                            if (pkvGetGetPerksResponse.isSuccess()) {
                                if (pkvGetGetPerksResponse.getPerks() != null) {
                                    // Copying into an ArrayList gives a list whose iterator
                                    // supports remove, which the loop below relies on, and keeps
                                    // those removals off the response's own list.
                                    perks = new ArrayList<>(pkvGetGetPerksResponse.getPerks());

                                    List<Perk> redeemablePerks = new ArrayList<>();

                                    // One pass drops perks matched by filterValues from perks
                                    // itself and collects the REDEEM ones. A dropped perk is never
                                    // collected, and perks of other types stay in perks but are
                                    // never candidates for nextPerk.
                                    for (Iterator<Perk> iterator = perks.iterator(); iterator.hasNext();) {
                                        Perk perk = iterator.next();

                                        if (PerkFilters.filterValues(perk)) {
                                            iterator.remove();
                                            continue;
                                        }
                                        if (PerkFilters.filterByType(perk, "REDEEM")) {
                                            redeemablePerks.add(perk);
                                            continue;
                                        }
                                    }

                                    Collections.sort(redeemablePerks, PerkSortOrder.POINT_ASC.getComparator());

                                    // With no redeemable perk, nextPerk is reset to null so a
                                    // value from an earlier resume is not reused.
                                    if (redeemablePerks.size() > 0) {
                                        nextPerk = redeemablePerks.get(0);
                                    } else {
                                        nextPerk = null;
                                    }
                                }
                            }

                            // The balance request is chained here so nextPerk is settled before
                            // showMainScreen can run. An unsuccessful response or a null perk list
                            // still reaches this call, leaving perks and nextPerk as they were.
                            fetchUserBalance();
                        } else {
                            // A null response ends the chain: the error dialog appears and the
                            // loading view is hidden, while the main screen stays gone.
                            dialogHelper.showErrorDialog(getString(R.string.dialog_error_title),
                                    new Throwable(getString(R.string.server_data_error)));
                            awesomeIcon.setVisibility(View.GONE);
                            loadingScreen.setVisibility(View.GONE);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        dialogHelper.showErrorDialog(volleyError);
                    }
                });

        getPerksRequest.execute();
    }


    private void handleButton(Button button){
        // Each target screen is pushed onto the activity's stack, so the host must be a
        // MainNavigationActivity; vouchers is the one screen that gets neither perks nor the
        // account.
        MainNavigationActivity activity = (MainNavigationActivity) getActivity();

        switch (button.getId()) {
            case R.id.earning:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvillePerksFragment(perks));
                break;

            case R.id.refer_friends:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleInviteFragment(perks));
                break;

            case R.id.vouchers:
                activity.addFragmentToStack(NavigationActivityHelper.getPerkvilleVouchersFragment());
                break;

            case R.id.redeem:
                activity.addFragmentToStack(
                        NavigationActivityHelper.getPerkvilleRedeemPointsFragment(perks, pkvUserEntity));
                break;
        }
    }

    private void setPerkProgress(int progress){
        perksProgress.setProgress(progress);

        // Below 20 the label's layout weight is 0, so it stays at the start of the bar; from 20
        // upward the weight equals the progress. For example, 10 gives 0 and 75 gives 75.
        int offset = progress<20 ? 0 : progress;

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) perkProgressPoints.getLayoutParams();
        params.weight = offset;
        // The weight was changed on the existing params object, so a new layout pass is requested
        // to apply it.
        perkProgressPoints.requestLayout();
    }

    private void animatePerkProgress(final int progress){
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Each frame sets the target scaled by the decelerated time, truncated to int; for
                // example, a target of 75 at interpolated time 0.5 sets 37.
                setPerkProgress((int) (progress * interpolatedTime));
            }
        };

        // Keeps the finished state after the 1500 ms run instead of resetting the animation.
        a.setFillAfter(true);
        a.setInterpolator(new DecelerateInterpolator());

        a.setDuration(1500);

        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The success icon appears only after a full bar, which showMainScreen requests
                // exactly when the balance covers nextPerk.
                if(progress==100) {
                    awesomeIcon.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });
        perksProgress.startAnimation(a);
    }

    protected void showMainScreen() {
        mainScreen.setVisibility(View.VISIBLE);
        loadingScreen.setVisibility(View.GONE);
        // The success icon is hidden on every call and is shown again only by a finished animation
        // to 100.
        awesomeIcon.setVisibility(View.GONE);

        // When nextPerk is null this stays 0, and the float division below gives infinity or NaN
        // instead of throwing. That value is used only in the last branch, which requires a
        // non-null nextPerk.
        int nextPerkPoints = 0;

        if (nextPerk != null) {
            nextPerkPoints = nextPerk.getPoints();
        }

        // Worked example: a balance of 150 and a next perk of 200 give missingPoints 50 and
        // percentaje 75.0, so the last branch animates to 75. A balance of 250 gives -50, which
        // takes the enough-to-redeem branch.
        final int missingPoints = nextPerkPoints - pkvUserEntity.getBalance();
        final float percentaje = (float) pkvUserEntity.getBalance()/nextPerkPoints*100;

        perkPoints.setText(String.valueOf(pkvUserEntity.getBalance()));
        userName.setText(String.format("%1$s %2$s", pkvUserEntity.getFirstName(), pkvUserEntity.getLastName()));
        email.setText(pkvUserEntity.getEmail());
        perkProgressPoints.setText(getString(R.string.pkv_perks_pts, pkvUserEntity.getBalance()));

        // There are three cases. No redeemable perk hides the arrow and redeem button and sets the
        // bar to 0 without animation. A covered cost animates to 100 and shows the redeem button.
        // Otherwise the text names the missing points and the perk title.
        if (nextPerk == null) {
            setPerkProgress(0);
            pkvArrow.setVisibility(View.GONE);
            nextAvailablePerk.setText(R.string.pkv_no_perks_available);
            buttonRedeem.setVisibility(View.GONE);
        }
        else if (missingPoints <= 0) {
            nextAvailablePerk.setText(getString(R.string.pkv_enough_to_redeem));
            pkvArrow.setVisibility(View.GONE);
            buttonRedeem.setVisibility(View.VISIBLE);

            animatePerkProgress(100);
        } else {
            nextAvailablePerk.setText(getString(R.string.pkv_perks_pts_until,
                    String.valueOf(missingPoints), nextPerk.getTitle()));
            pkvArrow.setVisibility(View.VISIBLE);
            buttonRedeem.setVisibility(View.GONE);

            animatePerkProgress((int)percentaje);
        }
    }
}
