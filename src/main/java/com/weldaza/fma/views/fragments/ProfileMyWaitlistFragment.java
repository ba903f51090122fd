/*
 * Reuses the classes screen, but switches the menu id so waitlist entries are drawn and opened.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;

import com.weldaza.fma.R;

public class ProfileMyWaitlistFragment extends ProfileMyClassesFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        selectedMenuButtonID = R.id.menu_waitlists;
    }
}
