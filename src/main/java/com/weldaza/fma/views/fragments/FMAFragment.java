package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.weldaza.fma.Application;

/**
 * Base of the app's fragments: access to the application object and to the soft keyboard.
 */
public class FMAFragment extends Fragment {

    protected Application getFMAApplication() {
        // Valid only while attached; before or after that there is no activity.
        return (Application) getActivity().getApplication();
    }

    /**
     * Hides the soft keyboard if a view of this screen holds it.
     */
    protected void hideKeyboard() {
        hideKeyboard(getActivity(), getView());
    }

    static void hideKeyboard(Activity activity, View fragmentView) {
        // A detached fragment has no window to hide the keyboard from.
        if (activity == null) {
            return;
        }
        View focused = activity.getCurrentFocus();
        // Any view of the window gives its token; the focused one is preferred.
        View view = focused != null ? focused : fragmentView;
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
