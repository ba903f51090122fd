/*
 * Shows the account-activation screen: it inflates the layout, puts a large alert icon above the
 * description text, and offers a button that asks for the activation link to be sent again. A
 * ClientViewDomain created in onCreate handles both the resend request and the client fetch done
 * on each resume. The DialogHelper created in onCreateView reports whether the resend worked.
 */
package com.weldaza.fma.views.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.util.DialogHelper;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.galrelor.data.services.MBAuth;

public class ActivateYourAccountFragment extends FMAFragment {

    private DialogHelper mDialogHelper;
    private ClientViewDomain mClientViewDomain;

    /**
     * Creates the fragment; a null bundle leaves the arguments unset rather than attaching an
     * empty one.
     */
    public static ActivateYourAccountFragment getFragment(Bundle args){
        ActivateYourAccountFragment fragment = new ActivateYourAccountFragment();

        if(args != null) {
            fragment.setArguments(args);
        }

        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built in onCreate, which runs before onCreateView, so it already exists when the resend
        // button can first be tapped; the fragment itself is passed as the second argument.
        mClientViewDomain = new ClientViewDomain( Application.getInstance().getCredentialsManager(), this, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_activate_your_account, container, false);

        v.findViewById(R.id.resend_activation).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResendButtonClick();
            }
        });

        // Show an alert icon above the description
        TextView descriptionView = (TextView)v.findViewById(R.id.send_activation_description);
        IconDrawable emptyIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_exclamation_circle)
                .colorRes(R.color.menuPrimaryText)
                .sizeDp(150);
        descriptionView.setCompoundDrawablesWithIntrinsicBounds(null, emptyIcon, null, null);

        // mDialogHelper is assigned only here, so the resend callbacks depend on the view having
        // been created before they fire.
        mDialogHelper = new DialogHelper(getActivity());

        return v;
    }

    private void onResendButtonClick(){
        // The result comes back through the listener: success shows a dialog naming the email the
        // link went to, and failure shows the exception in an error dialog.
        mClientViewDomain.resendActivationLink(new ClientViewDomain.ClientActivationLinkListener() {
            @Override
            public void activationLinkSent(String email) {
                mDialogHelper.showResendActivationLinkSuccess(email);
            }

            @Override
            public void activationLinkFinishedWithError(Exception exception) {
                mDialogHelper.showErrorDialog(exception);
            }
        });
    }

    @Override
    public void onResume(){
        super.onResume();

        // Runs on every return to this screen, but fetches only while a signed-in user is still
        // unverified; with no user, or a verified one, nothing is requested.
        if(MBAuth.getUser() != null && !MBAuth.getUser().isVerified()) {
            mClientViewDomain.fetchClient();
        }
    }
}
