/*
 * Lets the user edit their account details, reusing the create-account layout and field widgets.
 * onCreate builds a CreateAccountViewDomain that reports back to this fragment for both field and
 * world-region events. initialSetup asks for the field list, and requiredFieldsFetched turns it
 * into widgets. onResume asks for countries, which fill the country spinner, and a country change
 * loads provinces into the state spinner. Field values live in the info objects of the
 * CreateAccountFields enum, which the domain, the widgets and the saved-state bundle all share;
 * the update button asks for confirmation, validates, then sends the update and handles the reply
 * in the async callbacks.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.CreateAccountViewDomain;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountFields;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.CreateAccountViewListener;
import com.weldaza.fma.domain.view.CreateAccountViewDomain.WorldRegionListener;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.views.MainNavigationActivity;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner.FieldSpinnerItem;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class ProfileUpdateMyInfoFragment extends ProfileAbstractFragment implements CreateAccountViewListener, WorldRegionListener {
    private CreateAccountViewDomain domain;
    private CreateAccountFieldCountry countryView;
    private CreateAccountFieldProvinceSpinner provinceView;

    protected DialogHelper dialogHelper;
    private ViewGroup fieldContainer;
    private Button updateAccount;
    /**
     * Becomes true only when a State widget is built, so onCountryChanged asks for provinces only
     * when the form has a state field.
     */
    private boolean isStateDisplayed = false;
    /**
     * Stays null until countriesRetrieved runs; setUpCountryView does nothing while either this or
     * the widget is missing, so the data and the widget may arrive in either order.
     */
    private WorldRegionCountry[] countries;
    /**
     * Stays null until provincesRetrieved runs; setUpProvinceView uses the same null guard as the
     * countries.
     */
    private WorldRegionProvince[] provinces;
    /**
     * Position in countries whose name is preselected when no Country value is stored.
     */
    private int defaultCountryIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Application app = getFMAApplication();
        CredentialsManager credentialsManager = app.getCredentialsManager();
        this.dialogHelper = new DialogHelper(getActivity());
        // The domain gets this fragment as its listener, so every fetch and update result comes
        // back through the callback methods below.
        this.domain = new CreateAccountViewDomain(credentialsManager, this);
        this.domain.setWorldRegionListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_create_account, container, false);
        this.fieldContainer = (ViewGroup) v.findViewById(R.id.field_container);
        this.updateAccount = (Button) v.findViewById(R.id.create_account);
        this.updateAccount.setText(R.string.profile_updatemyinfo_update_account);
        FMAButtonHelper.setButtonBackgroundColor(
                this.updateAccount,
                ContextCompat.getColor(getContext(), R.color.successAction));

        this.updateAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onUpdateAccountClick();
            }
        });

        // Restores each enum field's value from the key named after the field, matching the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            for (CreateAccountFields field : CreateAccountFields.values()) {
                field.getInfo().setValue(savedInstanceState.getString(field.name()));
            }
        }
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Countries are requested on every resume; the reply arrives in countriesRetrieved or
        // countriesRetrievedWithError.
        this.domain.retrieveCountries();
    }

    /**
     * This method is called when the update my info button is clicked
     */
    protected void onUpdateAccountClick() {
        hideKeyboard();
        String title = getString(R.string.profile_updatemyinfo_update_account);
        String message = getString(R.string.profile_updatemyinfo_confirmation_message);
        dialogHelper.showAlertYesNoDialog(title, message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive button acts; any other choice just closes the dialog.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The age check runs only after every field passes validation.
                    if (domain.validateFields()) {
                        if (!ValidateBirthDate.validateAge(CreateAccountFields.BirthDate.getInfo())) {
                            ApplicationException appException = new ApplicationException(
                                    getString(R.string.create_account_birthday_validation_error));
                            dialogHelper.showErrorDialog(appException);
                        } else {
                            sendInfoToServer();
                        }
                    } else {
                        // The invalid path walks the container's children and checks only those
                        // tagged with a CreateAccountFields value; any other child is skipped.
                        StringBuilder requiredMessages = new StringBuilder();
                        for (int i = 0; i < fieldContainer.getChildCount(); i++) {
                            View v = fieldContainer.getChildAt(i);
                            Object tag = v.getTag();
                            if (tag instanceof CreateAccountFields) {
                                CreateAccountFields field = (CreateAccountFields) tag;
                                if (v instanceof CreateAccountFieldView) {
                                    // Marks the field red only when it is invalid and does not
                                    // hide validation; passing false clears a mark left by an
                                    // earlier attempt. The field's message is still added below
                                    // even when its mark is hidden.
                                    boolean setValid = !field.isValid() && !field.hideValidation();
                                    ((CreateAccountFieldView) v).setFieldViewAsInvalid(setValid);
                                }
                                if (!field.isValid()) {
                                    requiredMessages.append(getString(field.getRequiredMessageResource()));
                                    requiredMessages.append("\n");
                                }
                            }
                        }
                        // Each invalid field's required message sits on its own line inside one
                        // error dialog.
                        ApplicationException appException = new ApplicationException(getString(
                                R.string.create_account_invalid_fields, requiredMessages.toString()));
                        dialogHelper.showErrorDialog(appException);
                    }
                }
            }
        });
    }
    private void sendInfoToServer() {
        // The progress dialog is hidden again in both asyncAddOrUpdateClientsRequest callbacks.
        dialogHelper.showModalProgressDialog();
        domain.execUpdateClientRequests();
    }

    @Override
    protected void initialSetup() {
        // requiredFieldsFetched only appends views, so clearing first keeps a repeated setup from
        // doubling the form.
        this.fieldContainer.removeAllViews();
        this.domain.fetchCreateAccountInfo();
        this.dialogHelper.showModalProgressDialog();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.dialogHelper.hideModalProgressDialog();
        // Pending domain requests are cancelled when the fragment pauses, after the progress shown
        // for them is hidden.
        this.domain.cancelRequests();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        for (CreateAccountFields field : CreateAccountFields.values()) {
            // Saves each enum field's value under its name, which onCreateView reads back.
            outState.putString(field.name(), field.getInfo().getValue());
        }
    }

    @Override
    public void requiredFieldsFetched(List<CreateAccountFields> fields) {
        // Loads client values into the field infos before the widgets are built, so the
        // setWidgetValue calls below can preselect them.
        this.domain.updateFieldValuesWithClient();
        for (CreateAccountFields field : fields) {
            View view = field.createWidgetView(getActivity());

            if (field.equals(CreateAccountFields.ReferredBy)) {
                CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;
                v.setStringItems(this.domain.getReferralOptions());
                v.setWidgetValue(CreateAccountFields.ReferredBy.getInfo().getValue());
            } else if (field.equals(CreateAccountFields.HomeLocation)) {

                CreateAccountFieldSpinner v = (CreateAccountFieldSpinner) view;

                List<FieldSpinnerItem> spinnerItems = new ArrayList<FieldSpinnerItem>();
                for (Location location : this.domain.getAvailableHomeLocations()) {
                    FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
                    spinnerItem.setName(location.getName());
                    // The location id, as a string, is the item value and the name is the label,
                    // so the stored HomeLocation value is matched against the id.
                    spinnerItem.setValue(String.valueOf(location.getId()));
                    spinnerItems.add(spinnerItem);
                }

                v.setItems(spinnerItems);
                v.setWidgetValue(CreateAccountFields.HomeLocation.getInfo().getValue());

            } else if (field.equals(CreateAccountFields.BirthDate)) {

                // The date picker defaults to the current date when the stored value is null or
                // does not parse. A value of "1990-04-15" in yyyy-MM-dd sets the calendar to that
                // day. Locale.US keeps parsing the same whatever the device locale.
                Calendar birthdate = Calendar.getInstance();
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                try {
                    String birthValue = CreateAccountFields.BirthDate.getInfo().getValue();
                    if (birthValue != null) {
                        birthdate.setTime(sdf.parse(birthValue));
                    }
                } catch (ParseException e) {
                    Timber.e("Failed to parse birthdate");
                }
                ((CreateAccountFieldDate) view).setDialogHelper(dialogHelper);
                ((CreateAccountFieldDate) view).setDefaultDate(birthdate);

            } else if (field.equals(CreateAccountFields.EmergencyContactInfoName)) {

                // A header row is added before the field's own widget, which is appended after
                // this chain.
                View v = getActivity().getLayoutInflater().inflate(R.layout.appointment_header_row, this.fieldContainer, false);
                ((TextView) v.findViewById(android.R.id.text1)).setText(R.string.create_account_label_emergency_contact_info_header);
                this.fieldContainer.addView(v);

            } else if (field.equals(CreateAccountFields.LiabilityRelease)) {

                // The liability section likewise gets a header above its widget, which then shows
                // the agreement text from the domain's liability info.
                View headerRow = getActivity().getLayoutInflater().inflate(R.layout.appointment_header_row, this.fieldContainer, false);
                ((TextView) headerRow.findViewById(android.R.id.text1)).setText(R.string.create_account_label_liability_release);
                this.fieldContainer.addView(headerRow);

                CreateAccountFieldAgreeText v = (CreateAccountFieldAgreeText) view;
                v.setAgreementText(this.domain.getLiabilityInfo().getLiabilityCopy());
            } else if (field.equals(CreateAccountFields.State)) {
                this.isStateDisplayed = true;
                // The State and Country widgets are kept in fields because their data may arrive
                // later, through provincesRetrieved or countriesRetrieved. The setUp calls fill
                // them now only if that data is already cached.
                this.provinceView = (CreateAccountFieldProvinceSpinner) view;
                setUpProvinceView();
            } else if (field.equals(CreateAccountFields.Country)) {
                this.countryView = (CreateAccountFieldCountry) view;
                setUpCountryView();
            } if (view != null) {
                this.fieldContainer.addView(view);
            }
        }
        dialogHelper.hideModalProgressDialog();
    }

    private void setUpCountryView() {
        if (this.countryView != null && this.countries != null) {
            List<FieldSpinnerItem> spinnerItems = new ArrayList<>();
            // i tracks the position so the country at defaultCountryIndex supplies defaultValue.
            // If the index matches no entry, for example -1, defaultValue stays empty and nothing
            // is preselected unless a value is stored.
            int i = 0;
            String defaultValue = "";
            for (WorldRegionCountry country : this.countries) {
                FieldSpinnerItem spinnerItem = new FieldSpinnerItem();
                spinnerItem.setName(country.getName());
                // Name serves as both label and value, so the stored Country value must be a
                // country name.
                spinnerItem.setValue(country.getName());
                spinnerItems.add(spinnerItem);

                if (i == this.defaultCountryIndex) {
                    defaultValue = country.getName();
                }
                i++;
            }
            this.countryView.setItems(spinnerItems);
            this.countryView.setCountries(this.countries);

            // A stored value beats the default. If "Canada" is stored, it is selected even when
            // the default index points to another country.
            String currentValue = CreateAccountFields.Country.getInfo().getValue();
            if (currentValue != null && !currentValue.isEmpty()) {
                this.countryView.setWidgetValue(currentValue);
            } else if (!defaultValue.isEmpty()) {
                this.countryView.setWidgetValue(defaultValue);
            }

            // Country selections are reported to onCountryChanged, which may load provinces.
            this.countryView.setOnCountryChangedListener(this);
        }
    }

    private void setUpProvinceView() {
        if (this.provinceView != null && this.provinces != null) {
            this.provinceView.setUpProvinces(this.provinces);
            // An empty province list clears the state value to ""; otherwise the stored State
            // value is selected.
            this.provinceView.setWidgetValue(this.provinces.length > 0 ?
                    CreateAccountFields.State.getInfo().getValue() : "");
        }
    }

    @Override
    public void requiredFieldsEndedWithErrors(Exception exception) {
        this.dialogHelper.hideModalProgressDialog();
        this.dialogHelper.showErrorDialog(exception);
    }

    @Override
    public void countriesRetrieved(WorldRegionCountry[] countries, int defaultIndex) {
        this.dialogHelper.hideModalProgressDialog();
        this.countries = countries;
        this.defaultCountryIndex = defaultIndex;
        setUpCountryView();
    }

    @Override
    public void countriesRetrievedWithError(Exception exception) {
        this.dialogHelper.hideModalProgressDialog();
        this.dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void onCountryChanged(WorldRegionCountry country) {
        // Provinces are requested, and progress shown, only when the form has a state field.
        if (this.isStateDisplayed) {
            this.domain.retrieveProvinces(country);
            this.dialogHelper.showModalProgressDialog();
        }
    }

    @Override
    public void provincesRetrieved(WorldRegionProvince[] provinces) {
        this.dialogHelper.hideModalProgressDialog();
        this.provinces = provinces;
        setUpProvinceView();
    }

    @Override
    public void provincesRetrievedWithError(Exception exception) {
        this.dialogHelper.hideModalProgressDialog();
        this.dialogHelper.showConnectionErrorDialog();
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response) {
        this.dialogHelper.hideModalProgressDialog();
        if (response.isSuccess()) {
            // On success, tapping the dialog pops back through MainNavigationActivity with the
            // FRAGMENT_SUCCESS result.
            this.dialogHelper.showSuccessDialog(
                    getString(R.string.profile_updatemyinfo_success),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ((MainNavigationActivity) getActivity()).popFragmentStack(MainNavigationActivity.FRAGMENT_SUCCESS);
                        }
                    });
        } else {
            // A server-side failure puts the response's humanized message inside the update-error
            // string.
            String errorMsg = getString(response.getHumanizedMessageResource());
            ApplicationException e = new ApplicationException(
                    getString(R.string.profile_updatemyinfo_error_updating, errorMsg));
            this.dialogHelper.showErrorDialog(e);
        }
    }

    @Override
    public void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception exception) {
        this.dialogHelper.hideModalProgressDialog();
        // A failed request shows the generic connection error, not the exception's details.
        this.dialogHelper.showConnectionErrorDialog();
    }


}
