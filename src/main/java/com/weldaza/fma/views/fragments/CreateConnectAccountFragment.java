/*
 * Runs a two-step sign-up screen. First it checks the typed email against existing clients. Then
 * it shows the rest of the account fields and submits them. The fragment only renders views and
 * collects input; a CreateConnectAccountViewDomain holds the current step and makes the requests,
 * and it reports back through the listener callbacks implemented here. Next runs the action for
 * the current step, userDoesNotExists advances EMAIL_CHECK to CREATE_ACCOUNT, and
 * updateFragmentWithState applies the step to the views. Next stays disabled until the email text
 * validates, and the country list arrives asynchronously through countriesRetrieved.
 */
package com.weldaza.fma.views.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.domain.view.CreateConnectAccountViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.util.ColorHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.AuthenticationActivity;
import com.weldaza.fma.views.FMAActivity;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;

/**
 * Acts as click, editor, text-change and domain listener at once, so every callback compares its
 * source view or reads the domain state to decide what to do.
 */
public class CreateConnectAccountFragment extends FMAFragment implements View.OnClickListener,
        TextView.OnEditorActionListener,
        CreateConnectAccountViewDomain.CreateConnectAccountViewDomainListener, TextWatcher {

    // Fields
    private EditText mEmail;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mPassword;
    private EditText mPasswordConfirmation;
    private Button mButtonNext;
    private Button mButtonCancel;
    private Spinner mCountries;
    private Spinner mGenderField;
    /**
     * Shows the modal progress dialog that each request opens; every completion callback is
     * expected to hide it.
     */
    private DialogHelper mDialogHelper;

    // Views
    private View mAccountFields;

    /**
     * Owns the screen's step state and its requests. It is created in onCreateView, which is why
     * onResume and onSaveInstanceState check it for null.
     */
    private CreateConnectAccountViewDomain mCreateConnectAccountViewDomain;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_connect_account, container, false);

        mEmail = v.findViewById(R.id.email);
        mFirstName = v.findViewById(R.id.first_name);
        mLastName = v.findViewById(R.id.last_name);
        mAccountFields = v.findViewById(R.id.create_account_fields);
        mGenderField = v.findViewById(R.id.gender);
        mCountries = v.findViewById(R.id.country);
        mPasswordConfirmation = v.findViewById(R.id.password);
        mPassword = v.findViewById(R.id.verify_password);
        mButtonNext = v.findViewById(R.id.button_next);
        mButtonCancel = v.findViewById(R.id.button_cancel);

        FMAButtonHelper.setButtonBackgroundColor(mButtonCancel,
                ContextCompat.getColor(getContext(), R.color.cancelAction));
        FMAButtonHelper.setButtonBackgroundColor(mButtonNext,
                ContextCompat.getColor(getContext(), R.color.successAction));

        mButtonNext.setOnClickListener(this);
        mButtonCancel.setOnClickListener(this);
        mLastName.setOnEditorActionListener(this);

        mDialogHelper = new DialogHelper(getActivity());

        // The default step is set before the saved state is restored, so a restored CREATE_ACCOUNT
        // step replaces the EMAIL_CHECK default rather than the other way round.
        mCreateConnectAccountViewDomain = new CreateConnectAccountViewDomain(this);
        mCreateConnectAccountViewDomain
                .setState(CreateConnectAccountViewDomain.CreateConnectFragmentState.EMAIL_CHECK);

        if (savedInstanceState != null) {
            mCreateConnectAccountViewDomain.onCreate(savedInstanceState);
        }

        // Gender labels come from the domain, and the spinner position is later mapped back to the
        // API value through getGenderAPIStringAtPosition, so both must use the same ordering.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                R.layout.create_account_spinner_selected_row,
                mCreateConnectAccountViewDomain.getGenderList(getActivity()));
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mGenderField.setAdapter(adapter);

        // Email validation
        mEmail.addTextChangedListener(this);
        mFirstName.setHintTextColor(
                ColorHelper.adjustAlpha(mFirstName.getTextColors().getDefaultColor(), 0.7f));
        mLastName.setHintTextColor(
                ColorHelper.adjustAlpha(mLastName.getTextColors().getDefaultColor(), 0.7f));
        // Next starts disabled and is enabled only by afterTextChanged once the email passes
        // validation.
        setButtonsEnabled(false);

        return v;

    }

    @Override
    public void onResume() {
        super.onResume();

        if (mCreateConnectAccountViewDomain != null) {
            mCreateConnectAccountViewDomain.onResume();
            // Countries are requested only while the spinner has no adapter, so a resume after
            // countriesRetrieved has filled it does not fetch the list again.
            if (mCountries.getAdapter() == null) {
                mCreateConnectAccountViewDomain.retrieveCountries();
            }
        }
        // Reapplies the current step to the views on every resume, including a step restored from
        // saved state.
        updateFragmentWithState();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mCreateConnectAccountViewDomain != null) {
            mCreateConnectAccountViewDomain.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onClick(View v) {
        // Compares views by identity. A null argument, as passed from onEditorAction when Next is
        // disabled, matches neither branch and does nothing.
        if (v == mButtonCancel) {
            ((FMAActivity) getActivity()).popFragmentStack();
        } else if (v == mButtonNext) {

            switch (mCreateConnectAccountViewDomain.getState()) {
                case EMAIL_CHECK:
                    mDialogHelper.showModalProgressDialog();
                    // The trimmed email is sent. The domain answers through userExists or
                    // userDoesNotExists, and both hide the progress dialog.
                    String username = mEmail.getText().toString().trim();
                    mCreateConnectAccountViewDomain.doesClientExists(username);
                    break;
                case CREATE_ACCOUNT:
                    mDialogHelper.showModalProgressDialog();
                    try {
                        // Checked before any value is read, so mismatched passwords throw, and the
                        // catch below hides the progress dialog and shows the message without
                        // sending a request.
                        verifyFields();

                        // The site id comes from the gym credentials held by the application's
                        // credentials manager, not from this form.
                        String siteId = ((Application.getInstance())).getCredentialsManager()
                                .getGymCredentials().getSiteid();
                        String email = mEmail.getText().toString().trim();
                        String firstName = mFirstName.getText().toString().trim();
                        String lastName = mLastName.getText().toString().trim();
                        String password = mPassword.getText().toString().trim();
                        // Turns the selected spinner position into the API's gender string, e.g.
                        // position 0 becomes whatever the domain's list holds at index 0.
                        String gender = mCreateConnectAccountViewDomain.getGenderAPIStringAtPosition(
                                mGenderField.getSelectedItemPosition());
                        // The country comes from the spinner filled by countriesRetrieved. Without
                        // a selection getSelectedItem gives null and no request is sent.
                        WorldRegionCountry selectedCountry = (WorldRegionCountry) mCountries.
                                getSelectedItem();
                        if (selectedCountry == null) {
                            mDialogHelper.hideModalProgressDialog();
                            mDialogHelper.showConnectionErrorDialog();
                            return;
                        }
                        String country = selectedCountry.getName();

                        mCreateConnectAccountViewDomain.createAccount(siteId, firstName, lastName,
                                email, password, gender, country);
                    } catch (ApplicationException exception) {
                        // Every ApplicationException, currently only the password mismatch, closes
                        // the progress dialog before showing the error.
                        mDialogHelper.hideModalProgressDialog();
                        mDialogHelper.showErrorDialog(exception);
                    }

            }
        }

    }

    // TextView Editor Listener
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (v == mEmail && actionId == EditorInfo.IME_ACTION_DONE) {
            if (mEmail.getText().length() > 0) {
                onClick(mButtonNext.isEnabled() ? mButtonNext : null);
            }
        }
        // Returning false leaves the editor action unconsumed, so the keyboard's default handling
        // still runs.
        return false;
    }

    /**
     * Password and Password Confirmation fields validation
     *
     * @throws ApplicationException
     */
    private void verifyFields() throws ApplicationException {
        String password = mPassword.getText().toString();
        String passwordConfirmation = mPasswordConfirmation.getText().toString();
        // The raw, untrimmed texts are compared, so "abc" and "abc " count as different even
        // though the submitted password is trimmed.
        if (!password.equals(passwordConfirmation)) {
            throw new ApplicationException(
                    getString(R.string.create_account_password_validation_error));
        }
    }

    @Override
    public void userExists(User response) {
        mDialogHelper.hideModalProgressDialog();
        // Offers to log in instead. The positive button pushes the login fragment onto the
        // authentication activity's stack, and any other button just dismisses the dialog.
        mDialogHelper.showUserAlreadyExistsDialog(new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Submit button clicked
                        ((AuthenticationActivity) getActivity()).addFragmentToStack(
                                NavigationActivityHelper.getLoginFragment());
                        break;

                    default:
                        // Cancel button clicked
                        dialog.dismiss();
                }

            }
        });
    }

    @Override
    public void userDoesNotExists() {
        mDialogHelper.hideModalProgressDialog();
        // Advancing the step and redrawing reveals the account fields and locks the email field,
        // so the checked email cannot be changed before submission.
        mCreateConnectAccountViewDomain
                .setState(CreateConnectAccountViewDomain.CreateConnectFragmentState.CREATE_ACCOUNT);
        updateFragmentWithState();
    }

    @Override
    public void createConnectAccountRequestFinished() {
        // Only after the user confirms the success dialog does the activity finish, with RESULT_OK
        // for its caller.
        mDialogHelper
                .showSuccessDialog(getString(R.string.profile_create_account_success),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getActivity().setResult(Activity.RESULT_OK);
                                getActivity().finish();
                            }
                        }

                );
    }

    @Override
    public void createConnectAccountRequestFinishedWithErrors(
            final Exception exception) {
        mDialogHelper.hideModalProgressDialog();
        // Whatever the exception, the user sees the generic connection error dialog.
        mDialogHelper.showConnectionErrorDialog();
    }


    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Trims first, so "   " becomes "" with length 0 and disables Next without calling
        // validateEmail, because of the short-circuit in the condition below.
        String username = s.toString().trim();
        int emailCharCount = username.length();
        setButtonsEnabled(emailCharCount > 0 && mCreateConnectAccountViewDomain
                .validateEmail(username));
    }

    /**
     * Only the Next button is toggled; Cancel stays enabled.
     */
    public void setButtonsEnabled(boolean enabled) {
        mButtonNext.setEnabled(enabled);
    }

    /**
     * Update the underlying view depending on the state of the fragment.
     */
    private void updateFragmentWithState() {
        // Hides the account fields in EMAIL_CHECK and shows them in CREATE_ACCOUNT. Any other
        // state leaves the views as they are.
        switch (mCreateConnectAccountViewDomain.getState()) {
            case CREATE_ACCOUNT:
                mAccountFields.setVisibility(View.VISIBLE);
                mEmail.setEnabled(false);
                break;
            case EMAIL_CHECK:
                mAccountFields.setVisibility(View.GONE);
                mEmail.setEnabled(true);
                break;
            default:
                break;

        }
    }

    @Override
    public void countriesRetrieved(WorldRegionCountry[] countries, int currentCountryIndex) {
        mDialogHelper.hideModalProgressDialog();
        // The spinner labels use each WorldRegionCountry's toString, which is ArrayAdapter's
        // default, while onClick submits getName of the selected item.
        ArrayAdapter<WorldRegionCountry> adapter = new ArrayAdapter<WorldRegionCountry>(
                getActivity(), R.layout.create_account_spinner_selected_row, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mCountries.setAdapter(adapter);
        // Preselects the index chosen by the domain, so a country is normally selected once this
        // runs.
        mCountries.setSelection(currentCountryIndex);

    }

    @Override
    public void countriesRetrievedWithError(Exception exception) {
        // A failed country fetch leaves the spinner without an adapter, so the next onResume
        // requests the countries again.
        mDialogHelper.hideModalProgressDialog();
        mDialogHelper.showConnectionErrorDialog();
    }
}
