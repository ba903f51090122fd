package com.weldaza.fma.views.fragments;

import com.weldaza.fma.views.MainNavigationActivity;
import com.galrelor.data.services.MBAuth;

/**
 * Base for profile lists. It runs initialSetup only for a signed-in user who, when checked, is
 * verified.
 */
public abstract class ProfileAbstractListFragment extends FMAListFragment {

    @Override
	public void onResume() {
		super.onResume();
        // Anonymous users are sent to the default screen; unverified users go to account
        // activation.
        if (!getFMAApplication().getCredentialsManager().isAnonymousUser()) {
            if (requestForIsUserVerified() && !isUserVerified()) {
                ((MainNavigationActivity)getActivity()).switchFragment(ActivateYourAccountFragment.class.getName());
            } else {
                initialSetup();
            }
        } else {
            ((MainNavigationActivity)getActivity()).switchToDefaultScreen();
        }
	}

    private boolean isUserVerified() {
        return MBAuth.getUser() != null && MBAuth.getUser().isVerified();
    }

    /**
     * Returning false skips the verification check, so any signed-in user reaches initialSetup.
     */
    protected boolean requestForIsUserVerified() {
        return true;
    }
	
	/**
	 * To be overridden by subclasses; to set up other data used by the fragment
	 * after verifying that the user has logged in
	 */
	protected abstract void initialSetup();
}
