/*
 * Signs the current user up for the rewards program by sending their email, first name, last name
 * and location to PerkvilleAddClientRequest when the send button is pressed. onCreate reads the
 * business ID, username and password from the gym settings once, and each request reuses those
 * values. onResume refreshes the shown email, so it tracks changes made while the screen was away.
 * A successful reply shows a dialog whose button pops this fragment. A failed reply shows the
 * first returned error message, or a generic failure text when there is none.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.PKVAddClientResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.server.api.json.perkville.PerkvilleAddClientRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class PerkvilleSubscribeFragment extends PerkvilleFragment {

	private TextView email;
	private Button buttonSendEmail;
	private DialogHelper dialogHelper;
	private PerkvilleAddClientRequest perkvilleAddClientRequest;
    /**
     * Read once in onCreate; it is empty when the gym info or its settings are missing, and the
     * username and password are then null.
     */
    private String perkvilleBusinessID;
    private String perkvilleUsername;
    private String perkvillePassword;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings settings = null;
        if (credentialsManager.getGymInfo() != null) {
            settings = credentialsManager.getGymInfo().getSettings();
        }
        // Concatenating with "" makes a String of whatever the getter returns; for example, a
        // business ID of 42 becomes "42".
        perkvilleBusinessID = "" + (settings != null ? settings.getPerkvilleBusinessID() : "");
        perkvilleUsername = settings != null ? settings.getPerkvilleUsername() : null;
        perkvillePassword = settings != null ? settings.getPerkvillePassword() : null;
    }

    @Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_perkville_subscribe, container, false);
		email = (TextView) v.findViewById(R.id.email);
		int successColor = ContextCompat.getColor(getContext(), R.color.successAction);

		// One listener serves the send button, and handleButton dispatches on the view's id.
		View.OnClickListener buttonClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handleButton((Button)v);
			}
		};
		
		buttonSendEmail = (Button) v.findViewById(R.id.send_email);

		FMAButtonHelper.setButtonBackgroundColor(buttonSendEmail, successColor);
		buttonSendEmail.setOnClickListener(buttonClickListener);
		
    	// Set awesome fonts for icons
    	IconDrawable awesomeIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_envelope_o)
        						.color(0xFF333333)
        						.sizeDp(16);
    	// The envelope icon is placed on the left edge of the email text at its intrinsic size.
    	email.setCompoundDrawablesWithIntrinsicBounds(awesomeIcon, null, null, null);
		return v;
	}

	public void onResume() {
		super.onResume();
		// The email is set here rather than in onCreateView, so it is refreshed each time the
		// fragment resumes.
		email.setText(getEmail());
	}

	private void subscribeEmail() {
        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // Only the location ID is sent here, without the site ID prefix that the redeem request
        // puts in front of it.
        String locationID = credentialsManager.getGymCredentials().getLocationid();

        // The email sent is read again from getEmail at send time, not from the text field.
        perkvilleAddClientRequest = new PerkvilleAddClientRequest(getEmail(), getFirstName(), getLastName(), locationID,
                perkvilleBusinessID, perkvilleUsername, perkvillePassword,
                new Response.Listener<PKVAddClientResponse>() {
			@Override
			public void onResponse(PKVAddClientResponse response) {
				// A reply that arrives after the page is gone has no page to tell.
				if (!isAdded()) {
					return;
				}
				if (response != null) {
					if (response.isSuccess()) {
						String message = getString(R.string.pkv_subscription_success);
						dialogHelper.showSuccessDialog(message, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								MainNavigationActivity activity = (MainNavigationActivity) getActivity();
								activity.popFragmentStack();
							}
						});

					} else if (response.isFailure() && response.getErrors()!=null && response.getErrors().size() > 0) {
						// Reached only when the reply is marked as a failure and carries at least
						// one error; only the first error's message is shown.
						PKVErrorCode error = response.getErrors().get(0);
						dialogHelper.showErrorDialog(new Throwable(error.getMessage()));
					} else {
						// Covers replies that are neither a success nor a failure with errors,
						// such as a failure with an empty or null error list.
						dialogHelper.showErrorDialog(new Throwable(getString(R.string.pkv_subscription_failed)));
					}
				} else {
					dialogHelper.showErrorDialog(new Throwable(getString(R.string.pkv_subscription_failed)));
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				dialogHelper.showErrorDialog(error);
			}
		});
		// The request is sent asynchronously, and no progress dialog is shown while it is pending.
		perkvilleAddClientRequest.execute();
	}

	private void handleButton(Button b) {
		switch (b.getId()) {
		// Only the send-email id triggers the request; taps on any other view are ignored.
		case R.id.send_email:
			subscribeEmail();
			break;
		default:
			break;
		}
	}
}
