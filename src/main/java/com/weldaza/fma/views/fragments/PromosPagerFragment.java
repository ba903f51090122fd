/*
 * Shows a group of promos as swipeable pages, with one child fragment per promo and previous and
 * next arrow buttons in the action bar. The group comes from the fragment arguments or, after
 * recreation, from saved state. Each onResume sends a request for that group's promos using the
 * gym id from the credentials manager, and the response installs a new adapter and resets the
 * pager to the first page. A pending request is cancelled in onPause. Selecting a page invalidates
 * the options menu, so the arrows are rebuilt and enabled or disabled for the current position.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.server.api.json.GetPromosRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.List;

public class PromosPagerFragment extends FMAFragment {
    /**
     * Key under which callers pass the serialized PromosGroup in the arguments bundle.
     */
    public static final String ARG_PROMOS_GROUP = "PromosFragment.ARG_PROMOS_GROUP";
    /**
     * Key for saved state; it is read after the arguments, so a restored group overrides the
     * argument one.
     */
    public static final String SAVED_PROMOS_GROUP = "PromosFragment.SAVED_PROMOS_GROUP";

    private DialogHelper dialogHelper;
    private PromosGroup promoGroup;

    /**
     * Pending request. It is set in onResume and cleared in both listeners, so onPause only
     * cancels a request that has not yet answered.
     */
    private GetPromosRequest asyncGetPromoRequest;
    /**
     * The pager has no adapter until the first response arrives.
     */
    private ViewPager mPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so that it exists before onResume may need it for an error dialog.
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_promos_pager, container, false);
        mPager = (ViewPager)v.findViewById(R.id.pager);
        // Passing true reverses the drawing order of pages, which the depth effect relies on so
        // the page sliding in from the right is drawn beneath the current one.
        mPager.setPageTransformer(true, new DepthPageTransformer());
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                // Rebuilds the menu so the arrows' enabled states match the newly selected page.
                getActivity().supportInvalidateOptionsMenu();
            }
        });

        Bundle args = getArguments();
        if (args != null && args.containsKey(ARG_PROMOS_GROUP)) {
            promoGroup = (PromosGroup) args.getSerializable(ARG_PROMOS_GROUP);
        }

        if(savedInstanceState != null && savedInstanceState.containsKey(SAVED_PROMOS_GROUP)) {
            promoGroup = (PromosGroup)savedInstanceState.getSerializable(SAVED_PROMOS_GROUP);
        }
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // While the activity reports its menu open, no arrow items are added at all.
        if (getActivity() instanceof MainNavigationActivity) {
            if (((MainNavigationActivity)getActivity()).isMenuOpen()) {
                return;
            }
        }

        PagerAdapter mPagerAdapter = mPager.getAdapter();
        MenuItem itemPrev = menu.add(Menu.NONE, R.id.action_prev, Menu.NONE, R.string.empty_message);
        MenuItem itemNext = menu.add(Menu.NONE, R.id.action_next, Menu.NONE, R.string.empty_message);

        itemPrev.setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_caret_left)
                .colorRes(R.color.navigationBarText)
                .actionBarSize());
        itemNext.setIcon(new IconDrawable(getActivity(), Iconify.IconValue.fa_caret_right)
                .colorRes(R.color.navigationBarText)
                .actionBarSize());

        // With no adapter yet, isLastItem stays false and the current item is 0, so only prev is
        // disabled. With 3 promos on item 2, the check is 2 == 3 - 1, so next is disabled.
        boolean isLastItem = false;
        if (mPagerAdapter != null) {
            isLastItem = mPager.getCurrentItem() == mPagerAdapter.getCount() - 1;
        }
        boolean isFirstItem = mPager.getCurrentItem() == 0;

        MenuItemCompat.setShowAsAction(itemPrev, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(itemNext, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        itemPrev.setEnabled(!isFirstItem);
        itemNext.setEnabled(!isLastItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.action_next:
                // ViewPager clamps the target to the range 0 to count-1, so a press at either edge
                // stays in range.
                mPager.setCurrentItem(mPager.getCurrentItem() + 1);
                result = true;
                break;
            case R.id.action_prev:
                mPager.setCurrentItem(mPager.getCurrentItem() - 1);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored even when null, in which case onResume shows the data error dialog again after
        // recreation.
        outState.putSerializable(SAVED_PROMOS_GROUP, promoGroup);
    }

    @Override
    public void onResume() {
        super.onResume();

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        String gymId = credentialsManager.getGymId();

        // Runs on every resume, so returning to this screen reloads the promos and goes back to
        // page 0.
        if (promoGroup != null) {
            asyncGetPromoRequest = new GetPromosRequest(
                    gymId,
                    promoGroup.getId(),
                    new Response.Listener<List<Promo>>() {
                        @Override
                        public void onResponse(List<Promo> response) {
                            // Cleared before handling so a later onPause does not cancel a request
                            // that has already finished.
                            asyncGetPromoRequest = null;

                            onGetPromosRequestComplete(response);
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            asyncGetPromoRequest = null;

                            dialogHelper.showConnectionErrorDialog();
                        }
                    });
            asyncGetPromoRequest.execute();
        }
        else {
            // With no group there is nothing to request. Dismissing the dialog moves the main
            // activity to its schedule fragment, when the host is that activity.
            ApplicationException appException = new ApplicationException(getString(R.string.server_data_error));
            dialogHelper.showErrorDialog(appException, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (getActivity() instanceof MainNavigationActivity) {
                        MainNavigationActivity mainActivity = (MainNavigationActivity)getActivity();
                        mainActivity.switchToScheduleFragment();
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (asyncGetPromoRequest != null) {
            // The field is not cleared here; the next onResume replaces it with a new request.
            asyncGetPromoRequest.cancel();
        }
    }

    protected void onGetPromosRequestComplete(List<Promo> promos) {
        // A new adapter replaces any earlier one. Page fragments live in the child fragment
        // manager, so they belong to this fragment.
        mPager.setAdapter(new PromoFragmentAdapter(getChildFragmentManager(), promos));
        mPager.setCurrentItem(0);
        // Refreshes the arrows for the new page count, because this reset does not go through the
        // page listener.
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * A false flag gives INVISIBLE, which keeps the view's space in the layout.
     */
    protected void setVisibility(View view, boolean visibilityFlag) {
        if (visibilityFlag) {
            view.setVisibility(View.VISIBLE);
        }
        else {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Creates page fragments on demand from the promo list, with one page per list element.
     */
    private class PromoFragmentAdapter extends FragmentStatePagerAdapter {

        private List<Promo> promos;
        public PromoFragmentAdapter(FragmentManager fm, List<Promo> promos) {
            super(fm);
            this.promos = promos;
        }

        @Override
        public Fragment getItem(int position) {
            return PromoFragment.getFragment(promos.get(position));
        }

        @Override
        public int getCount() {
            return promos.size();
        }

        /**
         * Returning null means no page fragment state is kept, so pages are rebuilt from the promo
         * list instead of restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        /**
         * Position is relative to the centred page: 0 is centred, -1 is one page to the left, and
         * 1 is one page to the right.
         */
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                // This page is way off-screen to the left.
                view.setAlpha(0f);

            } else if (position <= 0) { // [-1,0]
                // Use the default slide transition when moving to the left page
                view.setAlpha(1f);
                // Resets values a page may still carry from earlier being on the right side.
                view.setTranslationX(0f);
                view.setScaleX(1f);
                view.setScaleY(1f);

            } else if (position <= 1) { // (0,1]
                // Fade the page out.
                view.setAlpha(1 - position);

                // Counteract the default slide transition
                view.setTranslationX(pageWidth * -position);

                // Scale the page down (between MIN_SCALE and 1)
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                // At position 0.5 the scale is 0.75 + 0.25 * 0.5 = 0.875 and the alpha is 0.5. A
                // translation of minus half the width cancels the slide, so the page shrinks and
                // fades in place.
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

            } else {
                // This page is way off-screen to the right.
                view.setAlpha(0f);
            }
        }
    }
}
