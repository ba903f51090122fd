package com.weldaza.fma.views.fragments;

import android.support.v4.app.ListFragment;

import com.weldaza.fma.Application;

/**
 * Base of the app's list fragments: access to the application object and to the soft keyboard.
 */
public class FMAListFragment extends ListFragment {

    protected Application getFMAApplication() {
        // Valid only while attached; before or after that there is no activity.
        return (Application) getActivity().getApplication();
    }

    /**
     * Hides the soft keyboard if a view of this screen holds it.
     */
    protected void hideKeyboard() {
        // The same rule as FMAFragment: the focused view, else this screen's view.
        FMAFragment.hideKeyboard(getActivity(), getView());
    }
}
