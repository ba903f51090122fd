/*
 * Asks the server to send a password reset for a user id. The id is taken from the signed-in
 * MBAuth user when there is one; otherwise it is looked up from the entered email. A click is
 * checked for a non-blank email, retrieveUserId finds the id, and requestNewPassword sends the
 * request with the gym's site id while a modal progress dialog is shown. On success a dialog is
 * shown whose button pops this fragment off the activity's stack. The single dialogHelper made in
 * onCreate serves every callback, and onPause hides its progress dialog; the callbacks that show
 * text check isAdded first because getString needs an attached fragment.
 */
package com.weldaza.fma.views;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.User;

/**
 * Simple view to get the password reset via an email.
 */
public class ForgotPasswordFragment extends FMAFragment
{
    // ----------------------------------------------------------------------
    // Instance variables
    // ----------------------------------------------------------------------
    private EditText emailText;
    /**
     * The button with id next, which starts the reset request.
     */
    private Button retrievePassword;
    /**
     * Bound to the activity in onCreate, which runs before onCreateView, so it exists before any
     * click or network callback can use it.
     */
    private DialogHelper dialogHelper;



    // ----------------------------------------------------------------------
    // Method Overridden from Super Classes
    // ----------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_forgot_password, container, false);

        retrievePassword = (Button) view.findViewById(R.id.next);
        emailText = (EditText) view.findViewById(R.id.user_email);

        FMAButtonHelper.setButtonBackgroundColor(retrievePassword
                , ContextCompat.getColor(getContext(), R.color.successAction));
        // The hint is drawn at 70% of the alpha of the field's default text color.
        emailText.setHintTextColor(ColorHelper.adjustAlpha(emailText.getTextColors().getDefaultColor(), 0.7f));

        // This must follow the findViewById calls, since the listener is attached to
        // retrievePassword.
        createButtonsListener();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The progress dialog is hidden on pause, but requests already sent keep running, and
        // their callbacks may fire later.
        dialogHelper.hideModalProgressDialog();
    }


    // ----------------------------------------------------------------------
    // Methods
    // ----------------------------------------------------------------------

    private void createButtonsListener() {


        View.OnClickListener listener = new View.OnClickListener()
        {
            public void onClick(final View v) {
                // Compares the clicked view by identity; this listener is only attached to
                // retrievePassword.
                if (v == retrievePassword) {
                    onRetrievePasswordButtonClick();
                }
            }
        };

        retrievePassword.setOnClickListener(listener);
    }
    /**
     * Read the entered email and, if it is not empty, start the password reset request.
     */
    protected void onRetrievePasswordButtonClick() {
        String email = emailText.getText().toString();

        // Only blankness is checked, not format: "   " is rejected and "abc" is accepted.
        if (!isValidEmailAddress(email)) {
            final ApplicationException appException =
                    new ApplicationException(getString(R.string.forgot_password_invalid_email));
            dialogHelper.showErrorDialog(appException);
        } else {
           retrieveUserId(email);
        }
    }

    protected void retrieveUserId(String email){
        // When a user is signed in, that user's id is used and the entered email plays no part.
        if(MBAuth.getUser() != null){
            long userId = MBAuth.getUser().getId();
            requestNewPassword(userId);
        }else {
            // Looks the user up by email with the current user token; the returned User's id goes
            // on to requestNewPassword.
            MbDataService.getServiceInstance().loadUserService().doesUserExist(email, MBAuth.getUserToken()
                    , new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    long userId = response.getId();
                    requestNewPassword(userId);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The dialog is hidden before the isAdded check, so it is cleared even when
                    // the fragment has already been detached.
                    dialogHelper.hideModalProgressDialog();
                    // A reply that arrives after the screen is gone has no screen to tell.
                    if (!isAdded()) {
                        return;
                    }
                    // Any lookup error is reported with the invalid-email message rather than the
                    // server's error.
                    ApplicationException appException =
                            new ApplicationException(getString(R.string.forgot_password_invalid_email));
                    dialogHelper.showErrorDialog(appException);
                }
            });
        }
    }

    private void requestNewPassword(long userId){
        // The site id comes from the stored gym credentials; getActivity must still return the
        // activity at this point.
        String subsciberID = CredentialsManager.getInstance(getActivity()).getGymCredentials().getSiteid();

        MbDataService.getServiceInstance().loadUserService().requestPasswordChange(subsciberID, userId
                , MBAuth.getUserToken(), new Response.Listener<Void>() {
            @Override
            public void onResponse(Void response) {
                onSendNewPasswordComplete(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A reset request failure is shown from the VolleyError itself.
                dialogHelper.hideModalProgressDialog();
                dialogHelper.showErrorDialog(error);
            }
        });
        // The progress dialog is shown after the request has been queued, and it is dismissed by
        // either callback or by onPause.
        dialogHelper.showModalProgressDialog();
    }

    /**
     * On success close the current fragment and alert the user with an informational dialog fragment
     * letting them know to look for the reset password email.
     *
     * @param response void response object (not used)
     */
    @SuppressWarnings("UnusedParameters")
    protected void onSendNewPasswordComplete(final Void response) {
        dialogHelper.hideModalProgressDialog();
        // Once detached, getString cannot be called, so the success dialog is skipped.
        if (!isAdded()) {
            return;
        }

        String message = getString(R.string.forgot_password_success);
        // Only the dialog's button removes this fragment, through FMAActivity.popFragmentStack.
        dialogHelper.showSuccessDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((FMAActivity) getActivity()).popFragmentStack();
            }
        });
    }

    // ----------------------------------------------------------------------
    // Static Methods
    // ----------------------------------------------------------------------

    /**
     * Helper to determine if string is empty or null.
     *
     * @param string string to evaluate
     * @return true if empty or null
     */
    private static boolean isEmpty(final String string) {
        // Trimming makes whitespace-only input count as empty: " \t" gives true.
        return ((string == null) || ("".equals(string.trim())));
    }

    /**
     * Check that an email was entered.
     *
     * @param username username
     * @return true if username is not empty or null
     */
    private static boolean isValidEmailAddress(final String username)
    {
        return !isEmpty(username);
    }
}
