/*
 * Shows one browser fragment for the URL passed in the launching intent, under a toolbar whose Up
 * button is a chevron. It also gives fragments a slot in the action bar for their own view.
 * onCreate sets up the toolbar, makes sure the custom action bar layout exists, and keeps its
 * actionbar_extra frame in actionBarCustomExtra before adding the fragment. Every
 * FMAActionBarCustomViewInterface method works on that frame, so none may run before onCreate has
 * finished. Both Up and back close the activity rather than stepping back through fragments.
 */
package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.weldaza.fma.R;
import com.weldaza.fma.views.fragments.BrowserFragment;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.weldaza.fma.views.interfaces.FMAActionBarCustomViewInterface;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

/**
 * Very simple activity that displays a web page passed in {@link #EXTRA_URL} in a browser fragment.
 */
public class BrowserActivity extends FMAActionBarActivity implements FMAActionBarCustomViewInterface
{
    // ----------------------------------------------------------------------
    // Static Constants
    // ----------------------------------------------------------------------
    public static final String EXTRA_URL = "BrowserActivity.EXTRA_URL";



    // ----------------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------------
    private FrameLayout actionBarCustomExtra;



    // ----------------------------------------------------------------------
    // Method Overridden from Super Classes
    // ----------------------------------------------------------------------

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_browser);
        // The toolbar lives in activity_browser, so it can only be found after setContentView has
        // run.
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);

        // retrieve the extra data from the caller's intent including any parameters
        Bundle extras = getIntent().getExtras();

        // getSupportActionBar wraps this toolbar only once setSupportActionBar has been called, so
        // these two calls must stay in this order; actionBar is then used without a null check.
        setSupportActionBar(mToolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setDisplayHomeAsUpEnabled(true);
        // A toolbar's action bar shows a custom view only when told to, as the main screen's does.
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setHomeButtonEnabled(true);
        // The Up arrow is replaced by a chevron icon tinted with navigationBarItems and sized for
        // the action bar.
        actionBar.setHomeAsUpIndicator(
                new IconDrawable(this, Iconify.IconValue.fa_chevron_left)
                        .colorRes(R.color.navigationBarItems)
                        .actionBarSize()
        );

        View customActionBarView = actionBar.getCustomView();
        // The custom layout is inflated only when no custom view is set yet; either way
        // customActionBarView ends up holding the view that contains actionbar_extra.
        if (customActionBarView == null) {
            actionBar.setCustomView(R.layout.actionbar_custom_layout);
            customActionBarView = actionBar.getCustomView();
        }

        // Cached for the interface methods below; if actionbar_extra were missing from the layout,
        // they would all fail on a null frame.
        actionBarCustomExtra = (FrameLayout) customActionBarView.findViewById(R.id.actionbar_extra);

        // Without the URL extra no fragment is added, and fragment_content stays empty.
        if (extras != null && extras.containsKey(EXTRA_URL)) {
            final String external_url = extras.getString(EXTRA_URL);

            FMAFragment fragment = BrowserFragment.getFragment(external_url);
            addFragment(fragment);
        }
    }

    /**
     * Override back press to always finish.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home item is handled here: it finishes the activity and returns true. Every
        // other item goes to the superclass, whose result is returned.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Override back press to always finish.
     */
    @Override
    public void onBackPressed() {
        // Finishing directly stops the default back handling from first popping the back stack
        // entry that addFragment adds, which would leave an empty content area on screen.
        finish();
    }

    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------


    /**
     * Slide a fragment into the main activity layout and keep track on the stack.
     *
     * @param fragment the main fragment to add.
     */
    private void addFragment(final FMAFragment fragment)
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction();
        String fragmentTag = "ROOT";

        // The back stack entry is named "ROOT" when the stack is empty, otherwise "fragment" plus
        // the current count: with two entries it becomes "fragment2". The fragment's own tag
        // passed to replace stays "ROOT".
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentTag = "fragment" + fragmentManager.getBackStackEntryCount();
        }
        ft.replace(R.id.fragment_content, fragment, "ROOT");
        ft.setCustomAnimations(
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right,
                android.R.anim.slide_in_left,
                android.R.anim.slide_out_right);
        // Recording the transaction on the back stack lets it be popped later; commit only
        // schedules the transaction, so the fragment appears after this method returns.
        ft.addToBackStack(fragmentTag);
        ft.commit();
    }




    @Override
    public View getActionBarCustomView()
    {
        // Returns the holder frame itself, not the view placed inside it.
        return actionBarCustomExtra;
    }

    @Override
    public void setActionBarCustomView(View customView)
    {
        // Clearing first keeps at most one child in the frame; a null customView just leaves the
        // frame empty.
        actionBarCustomExtra.removeAllViews();

        if (customView != null) {
            // The added view fills the whole frame.
            actionBarCustomExtra.addView(customView,
                    new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void setActionBarCustomView(int customViewResource)
    {
        // A resource id of 0 means "no view" and clears the frame. Any other id is inflated with
        // the frame as parent, so its layout params resolve, but it is not attached, because the
        // View overload adds it.
        if (customViewResource != 0) {
            View customActionBarView = getLayoutInflater()
                    .inflate(customViewResource, actionBarCustomExtra, false);
            setActionBarCustomView(customActionBarView);
        } else {
            // reset to original
            setActionBarCustomView(null);
        }
    }

    @Override
    public void showActionBarCustomView()
    {
        // Only child 0 is touched, which is enough because setActionBarCustomView keeps at most
        // one child; with an empty frame this does nothing.
        if (actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideActionBarCustomView()
    {
        // GONE, unlike INVISIBLE, also frees the view's space in the action bar.
        if (actionBarCustomExtra.getChildCount() > 0) {
            actionBarCustomExtra.getChildAt(0).setVisibility(View.GONE);
        }
    }
}
