package com.weldaza.fma.views;

import android.os.Bundle;
import android.view.LayoutInflater;

import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.LocationPickerFragment;

import java.util.List;

/**
 * Activity for choosing Gym/Location when there is no Location chosen.
 */
public class InitLocationActivity extends FMAActivity
{


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        inflater.inflate(R.layout.activity_authentication, getContainer());

        List<Gym> gyms = CredentialsManager.getInstance(this).getGyms();
        // With no gyms loaded the splash screen reloads them and this activity finishes. The
        // picker fragment below is still switched in, because finish() does not return from
        // onCreate.
        if (gyms == null || gyms.size() == 0) {
            // Location list not initialized - try again.
            NavigationActivityHelper.startSplashActivity(this);
            // Finish current instance of Activity
            finish();
        }

        switchFragment(LocationPickerFragment.class.getName());
    }

}
