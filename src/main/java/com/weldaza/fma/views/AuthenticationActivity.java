package com.weldaza.fma.views;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.AuthenticationOptionsFragment;

/**
 * This is the primary Activity to handle all authentication process.
 */
public class AuthenticationActivity extends FMAActivity
{
    /**{@inheritDoc}*/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout is inflated into the container that FMAActivity supplies, so the base
        // onCreate has to run first or getContainer() has nothing to hold it.
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_authentication, getContainer());

        // start with the account options when the gym allows creating accounts, otherwise with the login
        if (savedInstanceState == null) {
            // The root fragment is chosen only on a fresh start, because after recreation the
            // fragment manager restores the existing stack and a second root would be stacked on
            // top of it.
            Application app = (Application)getApplication();

            CredentialsManager credentialsManager = app.getCredentialsManager();
            boolean isCreateAccountEnabled = false;

            // When the gym info or its settings are missing, the flag stays false and the login
            // screen becomes the root.
            if (credentialsManager.getGymInfo() != null && credentialsManager.getGymInfo().getSettings() != null)
                isCreateAccountEnabled = credentialsManager.getGymInfo().getSettings().getEnableCreateAccount();

            String rootFragment;
            if(isCreateAccountEnabled) {
                rootFragment = AuthenticationOptionsFragment.class.getName();
            } else {
                rootFragment = LoginFragment.class.getName();
            }
            switchFragment(rootFragment);
        }
    }

    /**
     * Adds the create/connect account fragment to the stack.
     *
     * @param popToRootFirst true to pop the stack back to the root fragment first.
     */
    public void switchToCreateAccountVerification(boolean popToRootFirst) {

        // Popping first keeps the stack at root plus this fragment, and without it the fragment is
        // pushed above whatever is already open.
        if (popToRootFirst)
            popFragmentStackToRoot();

        addFragmentToStack(NavigationActivityHelper.getCreateConnectAccountFragment());
    }

}
