package com.weldaza.fma.views.fragments;

import com.weldaza.fma.views.MainNavigationActivity;
import com.galrelor.data.services.MBAuth;

/**
 * Base of the profile edit screens, the counterpart of ProfileAbstractListFragment: on resume it
 * runs initialSetup only for a signed-in, verified user. Anonymous users are sent to the default
 * screen and unverified users to account activation.
 */
public abstract class ProfileAbstractFragment extends FMAFragment {

    @Override
    public void onResume() {
        super.onResume();
        // The anonymous test comes first and sends those users to the default screen. A signed-in
        // user without an MBAuth user is treated as unverified.
        if (!getFMAApplication().getCredentialsManager().isAnonymousUser()) {
            if (MBAuth.getUser() == null || !MBAuth.getUser().isVerified()) {
                ((MainNavigationActivity) getActivity()).switchFragment(ActivateYourAccountFragment.class.getName());
            } else {
                initialSetup();
            }
        } else {
            ((MainNavigationActivity) getActivity()).switchToDefaultScreen();
        }
    }

    /**
     * Sets up the data the screen shows, once the user is known to be signed in and verified.
     */
    protected abstract void initialSetup();
}
