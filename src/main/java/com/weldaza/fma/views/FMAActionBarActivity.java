package com.weldaza.fma.views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.weldaza.fma.Application;
import com.weldaza.fma.FMAAppContainer;
import com.flurry.android.FlurryAgent;
import com.galrelor.data.services.http.services.MbDataService;

/**
 * Just a convenience class to add the additional action bar stuff and allow for subclasses that need
 * to track start/stop and remove some of the boilerplate.
 */
public abstract class FMAActionBarActivity extends AppCompatActivity
{
    // ----------------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------------
    protected ViewGroup container;



    // ----------------------------------------------------------------------
    // Method Overridden from Super Classes
    // ----------------------------------------------------------------------

    /**
     * This is where we start the flurry session and the data service.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Flurry sessions and the data service's current activity follow onStart/onStop, so only a
        // visible activity is registered, and onStop clears the reference only if it is still this
        // one.
        FlurryAgent.onStartSession(this);
        MbDataService.setCurrentActivity(this);
    }

    /**
     * This is where we end the flurry session and the data service.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        FlurryAgent.onEndSession(this);
        MbDataService.removeIfCurrentContext(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The container is built only after super.onCreate, and subclasses read the protected
        // container field after this point.
        setAppContainer();
    }

    protected void setAppContainer() {
        FMAAppContainer appContainer = new FMAAppContainer();
        container = appContainer.get(this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // check for new application language
        getFMAApplication().setApplicationLanguage();
        // The options menu is rebuilt so that its items pick up the current language.
        supportInvalidateOptionsMenu();
    }

    protected Application getFMAApplication()
    {
        return ((Application) getApplication());
    }


}
