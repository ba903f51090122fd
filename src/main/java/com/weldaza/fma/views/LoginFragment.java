/*
 * Builds the sign-in screen and hands every login attempt to a ClientViewDomain, which reports
 * back through the listener callbacks below. A credential login is checked locally first, then
 * ClientViewDomain.login runs; a connect result leads to fetchSubscriberClient, and the subscriber
 * result closes the activity with RESULT_OK or shows an error. Other callbacks let the user
 * convert a subscriber account, confirm a changed username, sign up from a Facebook token, or
 * continue anonymously, which fetches a plain access token and closes with RESULT_CANCELED. Each
 * lifecycle event is forwarded to the domain, and one DialogHelper progress dialog is shown and
 * hidden across these steps.
 */
package com.weldaza.fma.views;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.FMAFragment;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

/**
 * Acts as both the screen and the ClientViewDomain listener, so the domain's results arrive as the
 * callback methods of this same fragment.
 */
public class LoginFragment extends FMAFragment implements ClientViewDomain.ClientViewDomainListener {

    private EditText usernameText;
    private EditText passwordText;
    private Button forgotPassword;
    private Button buttonLogin;
    private DialogHelper dialogHelper;
    private IconButton facebookLogin;

    /**
     * Created in onCreate before any view exists, so every lifecycle forward and callback below
     * assumes it is non-null.
     */
    private ClientViewDomain mValidateDomain;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // This fragment is passed in both positions after the credentials manager, matching the
        // constructor's shown signature.
        mValidateDomain = new ClientViewDomain(credentialsManager, this, this);
        mValidateDomain.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_login, container, false);

        // Capture our button from layout
        buttonLogin = (Button) v.findViewById(R.id.login);
        forgotPassword = (Button) v.findViewById(R.id.forgot_password);
        usernameText = (EditText) v.findViewById(R.id.username);
        passwordText = (EditText) v.findViewById(R.id.password);
        facebookLogin = (IconButton) v.findViewById(R.id.fb_login);

        // Both flags default to false, so the Facebook and forgot-password buttons stay visible
        // when no gym info or settings are available.
        boolean hideFacebookLogin = false;
        boolean disableForgotPassword = false;

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        GymSettings gymSettings = null;
        // Gym info may be absent, so settings are read only when it exists; otherwise gymSettings
        // stays null and the defaults apply.
        if (credentialsManager.getGymInfo() != null) {
            gymSettings = credentialsManager.getGymInfo().getSettings();
        }
        if (gymSettings != null) {
            hideFacebookLogin = gymSettings.getHideFacebookLogin();
            disableForgotPassword = gymSettings.getDisableForgotPassword();
        }

        FMAButtonHelper.setButtonBackgroundColor(buttonLogin,
                ContextCompat.getColor(getContext(), R.color.successAction));
        FMAButtonHelper.setButtonBackgroundColor(facebookLogin,
                ContextCompat.getColor(getContext(), R.color.facebook));
        FMAButtonHelper.setButtonBackgroundColor(forgotPassword,
                ContextCompat.getColor(getContext(), R.color.neutralAction));

        // GONE rather than INVISIBLE, so a hidden button takes no layout space.
        forgotPassword.setVisibility(disableForgotPassword ? View.GONE : View.VISIBLE);
        // Prefixes the existing button label with the icon's formatted name and two spaces, so the
        // glyph renders before the text; running this twice would add a second prefix.
        facebookLogin.setText(
                String.format("%s  %s", Iconify.IconValue.fa_facebook.formattedName(), facebookLogin.getText()));
        facebookLogin.setVisibility(hideFacebookLogin ? View.GONE : View.VISIBLE);

        // Must run after the buttons are found above, because the listener compares clicked views
        // against these fields.
        createButtonsListener();

        // Created here, after the view exists, yet used by onPause and every callback, so
        // callbacks arriving before onCreateView would find it null.
        dialogHelper = new DialogHelper(getActivity());

        // Hints use the field's own default text color at 70% alpha, so they stay readable but
        // fainter than typed text.
        usernameText.setHintTextColor(ColorHelper.adjustAlpha(usernameText.getTextColors().getDefaultColor(), 0.7f));
        passwordText.setHintTextColor(ColorHelper.adjustAlpha(passwordText.getTextColors().getDefaultColor(), 0.7f));

        Drawable prefixIcon = new IconDrawable(getActivity(),
                Iconify.IconValue.fa_envelope_o).colorRes(R.color.menuPrimaryText).sizeDp(18);
        usernameText.setCompoundDrawablesWithIntrinsicBounds(prefixIcon, null, null, null);

        prefixIcon = new IconDrawable(getActivity(), Iconify.IconValue.fa_lock).colorRes(R.color.menuPrimaryText).sizeDp(
                18);
        passwordText.setCompoundDrawablesWithIntrinsicBounds(prefixIcon, null, null, null);

        setLinksColors(ContextCompat.getColor(getContext(), R.color.menuPrimaryText));

        // Lets the keyboard's Done action on the password field submit the same way as the login
        // button.
        passwordText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginButtonClick();
                }
                // Returning false leaves the action unconsumed, so the default editor handling
                // still runs after the login attempt.
                return false;
            }
        });

        usernameText.setEnabled(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Lifecycle calls are forwarded one-to-one so the domain can keep its own state in step
        // with the fragment.
        mValidateDomain.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mValidateDomain.onPause();
        // Hides any progress dialog still showing for a pending request once the fragment is
        // paused.
        dialogHelper.hideModalProgressDialog();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mValidateDomain.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the domain store its state in the same bundle it later receives in onCreate.
        mValidateDomain.onSaveInstanceState(outState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results of activities started for login, which the domain may need to finish a
        // flow it began.
        mValidateDomain.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Given the link text color, applies the color
     * palette for the link states: pressed and enabled.
     * <p/>
     * Hack to overwrite color behaviour over pressed state.
     *
     * @param linkColor base link color
     */
    private void setLinksColors(int linkColor) {
        // ColorStateList picks the first matching state set, so pressed must come before enabled:
        // a pressed link is also enabled and would otherwise always match the enabled entry.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_pressed},
                new int[]{android.R.attr.state_enabled},
        };
        // Colors pair with states by index; with white as the link color, a pressed link shows
        // white at 70% alpha and an enabled one shows plain white.
        int[] colors = new int[]{
                ColorHelper.adjustAlpha(linkColor, 0.7f),
                linkColor
        };
        ColorStateList colorStates = new ColorStateList(states, colors);
        forgotPassword.setTextColor(colorStates);
    }

    private void createButtonsListener() {
        // One shared listener dispatches by comparing the clicked view with the stored button
        // fields.
        View.OnClickListener clickListener = new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the host activity is an FMAActivity; any other host would throw
                // ClassCastException here.
                if (v == forgotPassword) {
                    ((FMAActivity) getActivity()).addFragmentToStack(NavigationActivityHelper.getForgotPasswordFragment());
                } else if (v == buttonLogin) {
                    onLoginButtonClick();
                } else if (v == facebookLogin) {
                    onFacebookButtonClick();
                }
            }
        };
        //Listeners for buttons
        facebookLogin.setOnClickListener(clickListener);
        forgotPassword.setOnClickListener(clickListener);
        buttonLogin.setOnClickListener(clickListener);
    }

    /**
     * Invoked when user pushes on Facebook button; starts the Facebook login.
     */
    protected void onFacebookButtonClick() {
        // The progress dialog is shown before the domain call and is hidden by the Facebook and
        // validation callbacks.
        dialogHelper.showModalProgressDialog();
        mValidateDomain.loginWithFacebook();
    }

    /**
     * Invoked when User pushes on login button.
     * Validates that the username is not empty and the password has at least 6 characters.
     * If valid, it then makes the login request through the ClientViewDomain.
     */
    protected void onLoginButtonClick() {
        // Only the username is trimmed; the password is sent exactly as typed, spaces included.
        String username = usernameText.getText().toString().trim();
        String password = passwordText.getText().toString();

        try {
            // The username is checked first, so when both fields are bad only the username error
            // is shown.
            validateUsername(username);
            validatePassword(password);

            // Reached only when both checks pass; any ApplicationException from either check skips
            // the request and opens an error dialog.
            mValidateDomain.login(username, password);
        } catch (ApplicationException e) {
            dialogHelper.showErrorDialog(e);
        }
    }

    /**
     * Verifies whether a string is null, empty or blank.
     *
     * @param string to verify
     * @return true if empty, false otherwise
     */
    private static boolean isEmpty(String string) {
        // A null, empty or whitespace-only string counts as empty, e.g. "   " returns true.
        return string == null || "".equals(string.trim());
    }

    private void validateUsername(String username) throws ApplicationException {
        if (isEmpty(username)) {
            throw new ApplicationException(getString(R.string.dialog_invalid_username_message));
        }
    }

    private void validatePassword(String password) throws ApplicationException {
        // The blank check trims but the length check does not, so eight spaces fail as blank even
        // though they are long enough; with a minimum of 6, "abc12" fails on length.
        if (isEmpty(password) || password.length() < ApplicationConstants.MIN_LOGIN_PASSWORD_LENGTH) {
            throw new ApplicationException(getString(R.string.dialog_invalid_password_message));
        }
    }

    /**
     * This method is called back from the ValidateDomain when the subscriber validation finishes.
     * On success the activity finishes with an OK result, otherwise the error is shown.
     *
     * @param client
     * @param e      The exception, which may be null
     */
    @Override
    public void validationSubscriberFinished(Client client, Exception e) {
        // Hidden first so the dialog never stays up behind the error or over a finishing activity.
        dialogHelper.hideModalProgressDialog();

        // A detached fragment goes to the error branch, because setResult and finish need an
        // attached activity.
        if (e != null || getActivity() == null) {
            dialogHelper.showErrorDialog(e);
        } else {
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }
    }

    /**
     * This callback is called when a User is trying to convert to MBO-login user, but the username he/she
     * uses needs to be changed.
     *
     * @param user     The user model with information about the username that will be migrated to MBO-Login.
     * @param password The password of the subscriber to log in the user.
     */
    @Override
    public void validationUsernameChangeRequest(final User user, final String password) {
        // Dialogs are shown only while the fragment is attached, since getString needs an attached
        // context.
        if (isAdded()) {
            dialogHelper.showAlertDialog(getString(R.string.conversion_success_title),
                    getString(R.string.conversion_username_created_email, user.getUsername()),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Retries login with the converted username from the user model and
                            // the original password once the user acknowledges the message.
                            mValidateDomain.login(user.getUsername(), password);
                        }
                    });
        }
    }

    @Override
    public void validationEmailDoesntExist(final String email, final String password) {
        if (isAdded()) {
            // Only the first button label is set, so the dialog offers a single continue action,
            // which starts anonymous use.
            SparseArray<CharSequence> buttonsLabelsArray = DialogHelper
                    .createDialogsButtonsLabelsArray(getString(R.string.button_continue), null, null);

            dialogHelper.showAlertDialog(getString(R.string.username_email_address_donotexist_title),
                    getString(R.string.username_email_address_donotexist), buttonsLabelsArray,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            continueAsAnonymous();
                        }
                    });
        }
    }

    @Override
    public void validationAccountAlreadyExists(String email) {
        if (isAdded()) {
            // The single button only dismisses the dialog, leaving the user on this screen to try
            // again.
            SparseArray<CharSequence> buttonsLabelsArray = DialogHelper
                    .createDialogsButtonsLabelsArray(getString(R.string.dialog_account_already_exists_cta), null, null);
            dialogHelper.showAlertDialog(getString(R.string.dialog_account_already_exists_title),
                    getString(R.string.dialog_account_already_exists_message), buttonsLabelsArray,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }
    }

    /**
     * This callback is called when the connect calls finished.
     * On success it fetches the subscriber client.
     *
     * @param user
     * @param e    that can be null
     */
    @Override
    public void validationConnectFinished(User user, Exception e) {
        // On error the progress dialog is hidden here; on success it stays up while the subscriber
        // client is fetched, ending in validationSubscriberFinished.
        if (e != null) {
            dialogHelper.hideModalProgressDialog();
            dialogHelper.showErrorDialog(e);
        } else {
            mValidateDomain.fetchSubscriberClient();
        }
    }

    @Override
    public void validationWillStart() {
        // Paired with the hide calls in the finishing callbacks and in prepareForConversion.
        dialogHelper.showModalProgressDialog();
    }

    /**
     * This callback is called when validation ends without an account; reports an invalid login.
     */
    @Override
    public void validationAnonymous() {
        // Reuses the subscriber-finished path so the progress dialog is hidden and the
        // invalid-login message is shown the same way as any other error.
        Exception e = new ApplicationException(getString(R.string.dialog_invalid_login_message));
        validationSubscriberFinished(null, e);
    }

    /**
     * Asks the user whether to upgrade the subscriber account to MB Login.
     * Converts the account on confirmation, otherwise continues anonymously.
     */
    @Override
    public void prepareForConversion(final String username, final String password, final EngageUser model) {
        // Hidden before the question so the upgrade dialog is not covered by the progress dialog.
        dialogHelper.hideModalProgressDialog();

        dialogHelper.showUpgradeAccountDialog(new Dialog.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    // Only the positive button converts; neutral and any other button value fall
                    // through to the default branch.
                    case Dialog.BUTTON_POSITIVE:
                        mValidateDomain.convertUserFromSubscriber(username, password, model);
                        break;
                    case Dialog.BUTTON_NEUTRAL:
                    default:
                        // Records the cancellation as an application event, with the username in
                        // its text, before the anonymous session starts.
                        Application.getInstance().sendGAEvent("ConversionCanceled",
                                "User " + username + " canceled conversion to MB Login");
                        continueAsAnonymous();
                        break;
                }
            }
        });
    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(final String facebookToken) {
        dialogHelper.hideModalProgressDialog();

        // Labels are keyed by dialog button constant, so cancel goes on the neutral button and
        // sign-up on the positive one.
        SparseArray<CharSequence> buttons = new SparseArray<>();
        buttons.put(Dialog.BUTTON_NEUTRAL, getString(R.string.account_create_from_facebook_button_cancel));
        buttons.put(Dialog.BUTTON_POSITIVE, getString(R.string.account_create_from_facebook_button_signup));

        dialogHelper.showAlertYesNoDialog(
                getString(R.string.account_create_from_facebook_title),
                getString(R.string.account_create_from_facebook),
                buttons,
                new Dialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                // The progress dialog reappears for the sign-up request, and
                                // facebookSignUpFinishedWithError hides it on failure.
                                dialogHelper.showModalProgressDialog();
                                mValidateDomain.signUpWithFacebookToken(facebookToken);
                                break;
                            case Dialog.BUTTON_NEUTRAL:
                                aDialog.dismiss();
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception e) {
        dialogHelper.hideModalProgressDialog();
        // The Facebook sign-up title is reused so the error reads as part of that flow.
        dialogHelper.showErrorDialog(getString(R.string.account_create_from_facebook_title), e);
    }

    /**
     * Starts unlogged session withouth any account linked.
     */
    private void continueAsAnonymous() {
        // Stays up until the token request answers in either listener below.
        dialogHelper.showModalProgressDialog();
        // Clears any stored user before fetching a token, so the session that follows has no
        // account linked.
        MBAuth.setUser(null);
        MbDataService.getServiceInstance().loadTokenService()
                .getAccessToken(new Response.Listener<Token>() {
                    @Override
                    public void onResponse(Token token) {
                        // The new token is stored before the activity closes, so the anonymous
                        // session can use it right away.
                        MBAuth.setAccessToken(token);
                        dialogHelper.hideModalProgressDialog();
                        Activity activity = getActivity();
                        // The response can arrive after the fragment detaches, so finishing
                        // happens only when an activity is still attached.
                        if (activity != null) {
                            // RESULT_CANCELED tells the caller that no account signed in, unlike
                            // the RESULT_OK sent after a successful subscriber login.
                            activity.setResult(Activity.RESULT_CANCELED);
                            activity.finish();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the screen stays open with the error, so the user can try
                        // logging in again.
                        dialogHelper.hideModalProgressDialog();
                        dialogHelper.showErrorDialog(error);
                    }
                });
    }
}
