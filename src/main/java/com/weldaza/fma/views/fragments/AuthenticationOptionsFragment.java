/*
 * Offers three choices inside an AuthenticationActivity (log in, create an account, or cancel) and
 * sends every tap through one shared click handler. onCreateView looks up the buttons, registers
 * the fragment as their listener and colors them. onClick matches the tapped view by identity
 * against the stored fields. Cancel finishes the host activity, create account starts the
 * verification flow, and log in pushes the login fragment onto the activity's stack.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.weldaza.fma.R;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.AuthenticationActivity;

/**
 * The fragment is its own click listener, so the three button fields also serve as the keys
 * onClick compares against.
 */
public class AuthenticationOptionsFragment extends FMAFragment implements View.OnClickListener {
    private Button mButtonLogin;
    private Button mButtonCreateAccount;
    private Button mButtonCancel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_authentication_options, container, false);

        mButtonLogin = (Button)v.findViewById(R.id.login);
        mButtonCreateAccount = (Button)v.findViewById(R.id.create_account);
        mButtonCancel = (Button)v.findViewById(R.id.cancel);

        mButtonLogin.setOnClickListener(this);
        mButtonCreateAccount.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);

        // Color the buttons
        FMAButtonHelper.setButtonBackgroundColor(mButtonLogin, ContextCompat.getColor(getContext(), R.color.successAction));
        // Create account and cancel share the neutral color, which leaves log in as the only
        // button in the success color.
        FMAButtonHelper.setButtonBackgroundColor(mButtonCreateAccount, ContextCompat.getColor(getContext(), R.color.neutralAction));
        FMAButtonHelper.setButtonBackgroundColor(mButtonCancel, ContextCompat.getColor(getContext(), R.color.neutralAction));

        return v;
    }

    @Override
    public void onClick(View v) {
        // The comparisons use reference equality, so only the three registered buttons do anything
        // and any other view falls through. The last two branches cast the host to
        // AuthenticationActivity, so they throw ClassCastException under any other activity.
        if(v == mButtonCancel) {
            // Close activity because authentication was canceled
            getActivity().finish();
        } else if(v == mButtonCreateAccount) {
            // Switch to the create account verification flow
            ((AuthenticationActivity)getActivity()).switchToCreateAccountVerification(false);
        } else if(v == mButtonLogin) {
            // Switch to the login fragment
            ((AuthenticationActivity)getActivity()).addFragmentToStack(NavigationActivityHelper.getLoginFragment());
        }
    }
}
