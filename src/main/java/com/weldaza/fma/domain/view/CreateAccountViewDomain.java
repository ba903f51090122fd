/*
 * Drives an account-creation or profile form. It loads which client fields a server requires,
 * along with locations, referral types, liability terms and countries, then reports the required
 * fields to a listener and later submits the entered values. Field state lives in the nested enum,
 * whose constants each hold a label, value, validator and required flag; because enum constants
 * are single process-wide instances, every instance of this class shares that state.
 * fetchCreateAccountInfo resets the fields and starts three lookups, the required-fields response
 * may start the referral lookup, and retrieveCountries must be called separately; callListener
 * delivers the fields only once all five done flags are true. Any failed lookup cancels every
 * pending request and reports through requiredFieldsEndedWithErrors.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.AddOrUpdateClientResponse;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.ClientHelper;
import com.weldaza.fma.model.GetClientReferralTypesResponse;
import com.weldaza.fma.model.GetLiabilityInfoResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetRequiredClientFieldsResponse;
import com.weldaza.fma.model.LiabilityInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.ValidateField;
import com.weldaza.fma.model.views.createaccount.ValidateBirthDate;
import com.weldaza.fma.model.views.createaccount.ValidateBoolean;
import com.weldaza.fma.model.views.createaccount.ValidateEmptyText;
import com.weldaza.fma.model.views.createaccount.ValidateNull;
import com.weldaza.fma.server.api.xml.AsyncAddOrUpdateClientRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientReferralTypesRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLiabilityInfoSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetRequiredClientFieldsRequest;
import com.weldaza.fma.views.widgets.CreateAccountFieldAgreeText;
import com.weldaza.fma.views.widgets.CreateAccountFieldCheckbox;
import com.weldaza.fma.views.widgets.CreateAccountFieldCountry;
import com.weldaza.fma.views.widgets.CreateAccountFieldDate;
import com.weldaza.fma.views.widgets.CreateAccountFieldGender;
import com.weldaza.fma.views.widgets.CreateAccountFieldLength50;
import com.weldaza.fma.views.widgets.CreateAccountFieldName;
import com.weldaza.fma.views.widgets.CreateAccountFieldPhoneNumber;
import com.weldaza.fma.views.widgets.CreateAccountFieldPostalCode;
import com.weldaza.fma.views.widgets.CreateAccountFieldProvinceSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldSpinner;
import com.weldaza.fma.views.widgets.CreateAccountFieldText;
import com.weldaza.fma.views.widgets.CreateAccountFieldView;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.User;
import com.galrelor.domain.UserHelper;
import com.galrelor.domain.WorldRegionCountry;
import com.galrelor.domain.WorldRegionProvince;

import java.lang.reflect.Constructor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import timber.log.Timber;

/**
 * Business logic for the CreateAccount view
 */
public class CreateAccountViewDomain extends ViewDomain {

    /**
     * Server-side names of required client fields, matched against the strings returned by the
     * required-fields lookup. Most equal an enum constant name, but EmergContact maps to three
     * emergency-contact fields and IsMale maps to Gender.
     */
    private static final String MOBILE_PHONE = "MobilePhone";
    private static final String HOME_PHONE = "HomePhone";
    private static final String EMERG_CONTACT = "EmergContact";
    private static final String IS_MALE = "IsMale";
    private static final String STATE = "State";
    private static final String POSTAL_CODE = "PostalCode";
    private static final String CITY = "City";
    private static final String ADDRESS_LINE = "AddressLine1";
    private static final String REFERRED_BY = "ReferredBy";
    private static final String WORK_PHONE = "WorkPhone";
    private static final String MIDDLE_NAME = "MiddleName";

    /**
     * Receives the outcome of the required-fields fetch and of client submission.
     * requiredFieldsFetched follows a fully successful fetch, and requiredFieldsEndedWithErrors
     * follows any failed lookup, including countries. The two submission methods report both the
     * direct client request and the user-update path of execUpdateClientRequests.
     */
    public interface CreateAccountViewListener {
        void requiredFieldsFetched(List<CreateAccountFields> fields);

        void requiredFieldsEndedWithErrors(Exception e);

        void asyncAddOrUpdateClientsRequestFinished(AddOrUpdateClientResponse response);

        void asyncAddOrUpdateClientsRequestFinishedWithErrors(Exception error);
    }

    /**
     * Receives country and province results, registered through setWorldRegionListener.
     * countriesRetrieved carries the array index of the preselected country, which is 0 when no
     * country matches.
     */
    public interface WorldRegionListener {
        void countriesRetrieved(WorldRegionCountry[] countries, int defaultCountryIndex);

        void countriesRetrievedWithError(Exception error);

        void provincesRetrieved(WorldRegionProvince[] provinces);

        void provincesRetrievedWithError(Exception error);

        void onCountryChanged(WorldRegionCountry country);
    }

    /**
     * Each pending request is kept so that a repeat lookup or cancelRequests can cancel it. The
     * handles are nulled only by cancelRequests and by the add/update callbacks.
     */
    private AsyncGetRequiredClientFieldsRequest asyncGetRequiredClientFieldsRequest;
    private AsyncAddOrUpdateClientRequest asyncAddOrUpdateClientsRequest;
    private AsyncGetClientReferralTypesRequest asyncGetClientReferralTypesRequest;
    private AsyncGetLiabilityInfoSQLRequest asyncGetLiabilityInfoSQLRequest;
    /**
     * Liability terms from the last successful lookup. It is null before that lookup answers and
     * after it fails, and callListener then reports failure instead of delivering fields.
     */
    private LiabilityInfo liabilityInfo;

    /* set default is state is required to false */
    private boolean stateIsRequired = false;

    /**
     * One done flag per lookup, and didAllRequestsFinish needs all five. resetFieldValues clears
     * them all, and lookupForLocations also clears its own before starting. The referral flag is
     * set either by its own response or by a required-fields response that names no ReferredBy
     * field.
     */
    private boolean clientReferralRequestDone = false;
    private boolean requiredClientFieldsRequestDone = false;
    private boolean liabilityInfoRequestDone = false;
    private boolean countryRequestDone = false;
    private boolean getLocationsRequestDone = false;
    /**
     * Country and province requests come from the user data service. Only the country response
     * counts toward completion.
     */
    private Request<WorldRegionCountry[]> countryRequest;
    private Request<WorldRegionProvince[]> provinceRequest;
    /**
     * May be null. In that case countries are still marked done but never delivered.
     */
    private WorldRegionListener countryListener;
    private AsyncGetLocationsRequest mAsyncGetLocationsRequest;
    /**
     * Both lists are refilled in place by clear-then-addAll, so references handed out by the
     * getters stay current across lookups.
     */
    private List<String> referralOptions = new ArrayList<>();
    private List<Location> availableHomeLocations = new ArrayList<>();

    /**
     * Supplies the stored client, the MBO settings and the subscriber status, and receives a
     * successfully saved client.
     */
    private CredentialsManager credentialsManager;
    /**
     * Pending user-data update started by execUpdateClientRequests.
     */
    private Request<Void> updateUserDataRequest;

    /**
     * Receives fetch and submit outcomes. Most callbacks skip reporting when it is null.
     */
    private CreateAccountViewListener listener;

    /**
     * Resets the shared enum fields at construction, so values and required flags left by an
     * earlier form are discarded before this instance is used.
     */
    public CreateAccountViewDomain(CredentialsManager credentialsManager, CreateAccountViewListener listener) {
        this.credentialsManager = credentialsManager;
        this.listener = listener;

        resetFieldValues();
    }

    /**
     * Cancels every pending request and nulls its handle, so later calls see no pending request.
     * Done flags are left as they are, and fetchCreateAccountInfo resets them. handleFailedRequest
     * calls this, so one failed lookup also cancels an in-flight client submission.
     */
    public void cancelRequests() {
        if (asyncGetRequiredClientFieldsRequest != null) {
            asyncGetRequiredClientFieldsRequest.cancel();
            asyncGetRequiredClientFieldsRequest = null;
        }

        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
            asyncAddOrUpdateClientsRequest = null;
        }

        if (asyncGetClientReferralTypesRequest != null) {
            asyncGetClientReferralTypesRequest.cancel();
            asyncGetClientReferralTypesRequest = null;
        }

        if (asyncGetLiabilityInfoSQLRequest != null) {
            asyncGetLiabilityInfoSQLRequest.cancel();
            asyncGetLiabilityInfoSQLRequest = null;
        }

        if (mAsyncGetLocationsRequest != null) {
            mAsyncGetLocationsRequest.cancel();
            mAsyncGetLocationsRequest = null;
        }

        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
            asyncAddOrUpdateClientsRequest = null;
        }

        if (countryRequest != null) {
            countryRequest.cancel();
            countryRequest = null;
        }

        if (provinceRequest != null) {
            provinceRequest.cancel();
            provinceRequest = null;
        }

        if (updateUserDataRequest != null) {
            updateUserDataRequest.cancel();
            updateUserDataRequest = null;
        }
    }

    /**
     * Clears the request flags and restores every field to its original required state with an
     * empty value.
     */
    private void resetFieldValues() {
        // Every done flag is cleared, so didAllRequestsFinish stays false until each lookup of the
        // new fetch reports again. stateIsRequired is not among them.
        clientReferralRequestDone = false;
        countryRequestDone = false;
        getLocationsRequestDone = false;
        liabilityInfoRequestDone = false;
        requiredClientFieldsRequestDone = false;
        // EmailOptIn starts as the string "false" and every other field starts as "". The required
        // flag goes back to the declared value, undoing any true set earlier by the
        // required-fields or liability lookups.
        for (final CreateAccountFields field : CreateAccountFields.values()) {
            if (CreateAccountFields.EmailOptIn.equals(field)) {
                field.getInfo().setValue(Boolean.toString(false));
            } else {
                field.getInfo().setValue("");
            }

            field.setRequired(field.getOriginalRequiredValue());
        }
    }

    /**
     * Update the values of the fields with the stored client. WARNING: empty fields may be
     * overwritten with null values.
     */
    public void updateFieldValuesWithClient() {
        // Falls back to an empty Client when none is stored. ClientHelper then merges the
        // signed-in MBAuth user into it before its values are copied into the fields.
        Client client = credentialsManager.getClient();

        if (client == null) {
            client = new Client();
        }

        ClientHelper.updateClient(client, MBAuth.getUser());
        updateFieldValuesWithClient(client);
    }

    /**
     * Fills only fields that are still blank: a field is skipped when its value is non-empty and
     * not exactly "false". So "" values and the initial "false" of EmailOptIn and LiabilityRelease
     * are replaced from the client, and so is a "false" the user chose, while other input
     * survives. A null client leaves every field untouched.
     */
    public void updateFieldValuesWithClient(Client client) {
        if (client != null) {
            for (final CreateAccountFields field : CreateAccountFields.values()) {
                // Don't overwrite user's input if the field is already set
                if (!TextUtils.isEmpty(field.getInfo().getValue()) && !field.getInfo().getValue().equals(Boolean.FALSE.toString())) {
                    continue;
                }

                switch (field) {
                    case EmailOptIn:
                        // The opt-in text is lowercased, so a value such as "True" becomes "true",
                        // matching the lowercase "false" form compared above.
                        field.getInfo().setValue(client.getEmailOptIn().toLowerCase());
                        break;
                    case FirstName:
                        field.getInfo().setValue(client.getFirstName());
                        break;
                    case MiddleName:
                        field.getInfo().setValue(client.getMiddleName());
                        break;
                    case LastName:
                        field.getInfo().setValue(client.getLastName());
                        break;
                    case City:
                        field.getInfo().setValue(client.getCity());
                        break;
                    case AddressLine1:
                        field.getInfo().setValue(client.getAddressLine1());
                        break;
                    // Gender and BirthDate are written only when the client has a value. Most
                    // other cases copy the getter result directly, which can set a field to null.
                    case Gender:
                        if (client.getGender() != null) {
                            field.getInfo().setValue(client.getGender().toLowerCase());
                        }
                        break;
                    case Country:
                        field.getInfo().setValue(client.getCountry());
                        break;
                    case HomeLocation:
                        // The location is stored as its numeric id in text, e.g. id 42 becomes
                        // "42", or null when the client has no home location.
                        // updateClientWithFieldValues parses it back with Integer.valueOf.
                        final Integer locationID;
                        if (client.getHomeLocation() != null) {
                            locationID = client.getHomeLocation().getId();
                        } else {
                            locationID = null;
                        }
                        field.getInfo().setValue(locationID != null ? String.valueOf(locationID) : null);
                        break;
                    case MobilePhone:
                        field.getInfo().setValue(client.getMobilePhone());
                        break;
                    case HomePhone:
                        field.getInfo().setValue(client.getHomePhone());
                        break;
                    case WorkPhone:
                        field.getInfo().setValue(client.getWorkPhone());
                        break;
                    case PostalCode:
                        field.getInfo().setValue(client.getPostalCode());
                        break;
                    case BirthDate:
                        // Format birthdate value
                        if (client.getBirthDate() != null) {
                            // Dates are written as yyyy-MM-dd in the US locale, e.g. 5 March 1990
                            // becomes "1990-03-05". updateClientWithFieldValues parses the same
                            // pattern.
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                            String dateString = formatter.format(client.getBirthDate());
                            field.getInfo().setValue(dateString);
                        }
                        break;
                    case ReferredBy:
                        field.getInfo().setValue(client.getReferredBy());
                        break;
                    case State:
                        field.getInfo().setValue(client.getState());
                        break;
                    case EmergencyContactInfoName:
                        field.getInfo().setValue(client.getEmergencyContactInfoName());
                        break;
                    case EmergencyContactInfoPhone:
                        field.getInfo().setValue(client.getEmergencyContactInfoPhone());
                        break;
                    case EmergencyContactInfoRelationship:
                        field.getInfo().setValue(client.getEmergencyContactInfoRelationship());
                        break;
                    case LiabilityRelease:
                        // A missing release becomes "false" rather than null, so the validator has
                        // a boolean string to check and the blank-field test above still treats
                        // the field as unset on the next call.
                        final String value;
                        if (client.getLiabilityRelease() != null) {
                            value = client.getLiabilityRelease().toString();
                        } else {
                            // Explicitly set value to false to allow for required check
                            value = Boolean.FALSE.toString();
                        }
                        field.getInfo().setValue(value);
                        break;
                }
            }
        }
    }

    /**
     * Updates the given {@link Client} with the field values set in this {@link ViewDomain}
     *
     * @param client to be updated, cannot be null.
     */
    @NonNull
    private Client updateClientWithFieldValues(@NonNull Client client) {
        // Copies each non-blank field value onto the client. Null or "" values leave the client's
        // existing value in place, so blanking a field in the form does not clear it on the
        // client. The object passed in is the one returned.
        for (final CreateAccountFields field : CreateAccountFields.values()) {
            // Clear the state when it is required but has no value
            if (stateIsRequired && field.equals(CreateAccountFields.State) && field.getInfo().getValue() == null) {
                client.setState("");
            }

            // If the field value is null or empty, we don't need to do
            // anything
            if (field.getInfo().getValue() == null || "".equals(field.getInfo().getValue())) {
                continue;
            }

            // Otherwise map that value into the client object
            switch (field) {
                // EmailOptIn passes through as text, while LiabilityRelease is parsed into a
                // Boolean further down.
                case EmailOptIn:
                    client.setEmailOptIn(field.getInfo().getValue());
                    break;
                case FirstName:
                    client.setFirstName(field.getInfo().getValue());
                    break;
                case MiddleName:
                    client.setMiddleName(field.getInfo().getValue());
                    break;
                case LastName:
                    client.setLastName(field.getInfo().getValue());
                    break;
                case Gender:
                    client.setGender(field.getInfo().getValue());
                    break;
                case AddressLine1:
                    client.setAddressLine1(field.getInfo().getValue());
                    break;
                case City:
                    client.setCity(field.getInfo().getValue());
                    break;
                case State:
                    client.setState(field.getInfo().getValue());
                    break;
                case Country:
                    client.setCountry(field.getInfo().getValue());
                    break;
                case PostalCode:
                    client.setPostalCode(field.getInfo().getValue());
                    break;
                case MobilePhone:
                    client.setMobilePhone(field.getInfo().getValue());
                    break;
                case HomePhone:
                    client.setHomePhone(field.getInfo().getValue());
                    break;
                case WorkPhone:
                    client.setWorkPhone(field.getInfo().getValue());
                    break;
                case BirthDate:
                    // The value must match yyyy-MM-dd. On a parse failure only an error is logged,
                    // the client keeps its previous birth date, and submission still proceeds.
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        Date birthDate = formatter.parse(field.getInfo().getValue());
                        client.setBirthDate(birthDate);
                    } catch (ParseException e) {
                        Timber.e("Failed to parse birthdate");
                    }
                    break;
                case ReferredBy:
                    client.setReferredBy(field.getInfo().getValue());
                    break;
                case HomeLocation:
                    // Only the id is set, on a fresh Location. The text must be a numeric id such
                    // as "42", as written by updateFieldValuesWithClient.
                    final Location chosenLocation = new Location();
                    chosenLocation.setId(Integer.valueOf(field.getInfo().getValue()));
                    client.setHomeLocation(chosenLocation);
                    break;
                case EmergencyContactInfoName:
                    client.setEmergencyContactInfoName(field.getInfo().getValue());
                    break;
                case EmergencyContactInfoPhone:
                    client.setEmergencyContactInfoPhone(field.getInfo().getValue());
                    break;
                case EmergencyContactInfoRelationship:
                    client.setEmergencyContactInfoRelationship(field.getInfo().getValue());
                    break;
                case LiabilityRelease:
                    // Boolean.valueOf gives true only for "true", ignoring case; any other text,
                    // such as "yes", becomes false.
                    client.setLiabilityRelease(Boolean.valueOf(field.getInfo().getValue()));
                    break;

            }
        }
        return client;
    }

    /**
     * Starts a fresh fetch. Fields and flags are reset first, so responses to this fetch are
     * applied to the declared required flags. Referral types are requested only if the
     * required-fields response names ReferredBy, and countries only when retrieveCountries is
     * called; until both steps are done the fields are not delivered.
     */
    public void fetchCreateAccountInfo() {
        resetFieldValues();
        lookupForLocations();
        lookForLiabilityInfo();
        lookForRequiredClientFields();
    }

    public void lookupForLocations() {
        // Clears its own flag, so a repeated call waits for its own response. The previous
        // locations request is cancelled before the new one starts.
        getLocationsRequestDone = false;

        if (mAsyncGetLocationsRequest != null) {
            mAsyncGetLocationsRequest.cancel();
        }

        mAsyncGetLocationsRequest = new AsyncGetLocationsRequest(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure empties the list and fails the whole fetch through
                // handleFailedRequest.
                availableHomeLocations.clear();
                handleFailedRequest(error);
            }
        }, new Response.Listener<GetLocationsResponse>() {
            @Override
            public void onResponse(GetLocationsResponse response) {
                availableHomeLocations.clear();

                availableHomeLocations.addAll(response.getLocations());

                // With this guard, completion is checked only on the first response after the flag
                // was cleared.
                if (!getLocationsRequestDone) {
                    getLocationsRequestDone = true;

                    checkForRequestCompletion();
                }
            }
        });

        mAsyncGetLocationsRequest.execute();

    }

    /**
     * Looks up the values for the Referred By fields.
     */
    public void lookupReferredByFields() {
        // Cancels any earlier referral request. The done flag is not cleared here; it relies on
        // resetFieldValues having cleared it at the start of the fetch.
        if (asyncGetClientReferralTypesRequest != null) {
            asyncGetClientReferralTypesRequest.cancel();
        }

        asyncGetClientReferralTypesRequest = new AsyncGetClientReferralTypesRequest(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        referralOptions.clear();
                        handleFailedRequest(error);
                    }
                },
                new Response.Listener<GetClientReferralTypesResponse>() {
                    @Override
                    public void onResponse(GetClientReferralTypesResponse response) {
                        referralOptions.clear();
                        referralOptions.addAll(response.getClientReferralTypes());

                        // Uses the same first-response guard as the locations lookup. callListener
                        // later fails the fetch if ReferredBy is required but this list came back
                        // empty.
                        if (!clientReferralRequestDone) {
                            clientReferralRequestDone = true;

                            checkForRequestCompletion();
                        }
                    }
                }
        );

        asyncGetClientReferralTypesRequest.execute();
    }

    public void lookForLiabilityInfo() {
        // Replaces any pending liability request. Unlike the other lookups, its success sets the
        // flag and checks completion every time, with no guard.
        if (asyncGetLiabilityInfoSQLRequest != null) {
            asyncGetLiabilityInfoSQLRequest.cancel();
        }

        asyncGetLiabilityInfoSQLRequest = new AsyncGetLiabilityInfoSQLRequest(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        liabilityInfo = null;
                        handleFailedRequest(error);
                    }
                },
                new Response.Listener<GetLiabilityInfoResponse>() {
                    @Override
                    public void onResponse(GetLiabilityInfoResponse response) {
                        liabilityInfo = response.getLiabilityInfo();
                        // An enabled release makes LiabilityRelease required. A disabled one
                        // leaves the flag as resetFieldValues set it, which is false by
                        // declaration, so this is the only path that puts the field into
                        // getRequiredFields.
                        if (liabilityInfo.isEnabled()) {
                            CreateAccountFields.LiabilityRelease.setRequired(true);
                        }
                        liabilityInfoRequestDone = true;
                        checkForRequestCompletion();
                    }
                }
        );

        asyncGetLiabilityInfoSQLRequest.execute();
    }

    public void lookForRequiredClientFields() {
        // Replaces any pending required-fields request. Required flags are only ever raised here,
        // never lowered, so names absent from the response keep their reset values.
        if (asyncGetRequiredClientFieldsRequest != null) {
            asyncGetRequiredClientFieldsRequest.cancel();
        }

        asyncGetRequiredClientFieldsRequest = new AsyncGetRequiredClientFieldsRequest(
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        handleFailedRequest(error);
                    }
                },
                new Response.Listener<GetRequiredClientFieldsResponse>() {
                    @Override
                    public void onResponse(GetRequiredClientFieldsResponse response) {
                        // Unknown names are ignored. For example, a response of ["City",
                        // "EmergContact"] marks City and all three emergency-contact fields
                        // required. A listed ReferredBy also starts the referral lookup while this
                        // loop runs.
                        boolean foundAReferredBy = false;
                        for (final String field : response.getRequiredClientFields()) {
                            if (ADDRESS_LINE.equals(field)) {
                                CreateAccountFields.AddressLine1.setRequired(true);
                            } else if (STATE.equals(field)) {
                                // stateIsRequired is kept apart from the enum flag and is what
                                // updateClientWithFieldValues checks. resetFieldValues does not
                                // clear it, so once set it stays true for this instance.
                                stateIsRequired = true;
                                CreateAccountFields.State.setRequired(true);
                            } else if (CITY.equals(field)) {
                                CreateAccountFields.City.setRequired(true);
                            } else if (POSTAL_CODE.equals(field)) {
                                CreateAccountFields.PostalCode.setRequired(true);
                            } else if (HOME_PHONE.equals(field)) {
                                CreateAccountFields.HomePhone.setRequired(true);
                            } else if (MIDDLE_NAME.equals(field)) {
                                CreateAccountFields.MiddleName.setRequired(true);
                            } else if (MOBILE_PHONE.equals(field)) {
                                CreateAccountFields.MobilePhone.setRequired(true);
                            } else if (WORK_PHONE.equals(field)) {
                                CreateAccountFields.WorkPhone.setRequired(true);
                            } else if (EMERG_CONTACT.equals(field)) {
                                CreateAccountFields.EmergencyContactInfoName.setRequired(true);
                                CreateAccountFields.EmergencyContactInfoPhone.setRequired(true);
                                CreateAccountFields.EmergencyContactInfoRelationship.setRequired(true);
                            } else if (IS_MALE.equals(field)) {
                                CreateAccountFields.Gender.setRequired(true);
                            } else if (REFERRED_BY.equals(field)) {
                                foundAReferredBy = true;
                                CreateAccountFields.ReferredBy.setRequired(true);
                                lookupReferredByFields();
                            }
                        }

                        // With no ReferredBy requirement, the referral step counts as done. Any
                        // referral request still pending from an earlier response is cancelled, so
                        // its answer no longer reaches the options list.
                        if (!foundAReferredBy) {
                            if (asyncGetClientReferralTypesRequest != null) {
                                asyncGetClientReferralTypesRequest.cancel();
                            }
                            clientReferralRequestDone = true;
                        }

                        // If every flag is already true, an earlier response already triggered
                        // delivery. This guard keeps a repeated response from delivering the
                        // fields a second time.
                        if (!didAllRequestsFinish()) {
                            requiredClientFieldsRequestDone = true;
                            checkForRequestCompletion();
                        }
                    }
                }
        );
        asyncGetRequiredClientFieldsRequest.execute();
    }

    /**
     * Cancels every pending request, then reports the error. A null error, as passed by
     * callListener, is replaced by an exception carrying the generic network error text. Done
     * flags are left set.
     */
    private void handleFailedRequest(Exception e) {
        cancelRequests();

        if (listener != null) {
            if (e == null) {
                e = new Exception(Application.getInstance().getString(R.string.network_operation_error));
            }

            listener.requiredFieldsEndedWithErrors(e);
        }
    }

    /**
     * Completion needs all five lookups. A countries lookup that was never started keeps this
     * false, so the fields are never delivered.
     */
    private synchronized boolean didAllRequestsFinish() {
        // For example, after locations, liability and required fields succeed with no ReferredBy
        // requirement, four flags are true and delivery waits for the countries response. Only
        // this read is synchronized; the flags are written without locking.
        return clientReferralRequestDone && requiredClientFieldsRequestDone && liabilityInfoRequestDone && countryRequestDone && getLocationsRequestDone;
    }

    private void checkForRequestCompletion() {
        // Runs after a flag is set. The callback that sets the last of the five flags is the one
        // that delivers.
        if (didAllRequestsFinish()) {
            CreateAccountViewDomain.this.callListener();
        }
    }

    /**
     * Checks for all the required objects
     */
    private void callListener() {
        // Even after every lookup succeeds, delivery fails if ReferredBy is required and no
        // referral options came back, or if no liability terms were stored. Both cases go through
        // handleFailedRequest with a null error and so get the generic message.
        if ((CreateAccountFields.ReferredBy.isRequired() && referralOptions.isEmpty())
                || liabilityInfo == null) {
            /*
             * Required referral options or the liability info are missing,
             * so report the fetch as failed
             */
            handleFailedRequest(null);
        } else {

            // The list reflects the required flags as raised by the liability and required-fields
            // responses.
            listener.requiredFieldsFetched(getRequiredFields());
        }
    }

    /**
     * Returns a new list of every constant whose required flag is set, in enum declaration order.
     * After a reset with no server requirements this is FirstName, LastName, EmailOptIn,
     * HomeLocation, Country and BirthDate.
     */
    public List<CreateAccountFields> getRequiredFields() {
        final List<CreateAccountFields> requiredFields = new ArrayList<>();
        for (final CreateAccountFields createAccountField : CreateAccountFields.values()) {
            if (createAccountField.isRequired()) {
                requiredFields.add(createAccountField);
            }
        }
        return requiredFields;
    }

    /**
     * Null until a liability response arrives, and after a failed one.
     */
    public LiabilityInfo getLiabilityInfo() {
        return liabilityInfo;
    }

    /**
     * Returns the live list, refilled in place by each referral response and emptied on failure.
     */
    public List<String> getReferralOptions() {
        return referralOptions;
    }

    /**
     * Returns the live list, refilled in place by each locations response and emptied on failure.
     */
    public List<Location> getAvailableHomeLocations() {
        return availableHomeLocations;
    }

    /**
     * Callbacks read this field when they fire, so setting or replacing the listener affects
     * responses still pending.
     */
    public void setWorldRegionListener(WorldRegionListener countryListener) {
        this.countryListener = countryListener;
    }

    /**
     * Countries count toward the fetch, so a fetch started by fetchCreateAccountInfo completes
     * only once this has been called and answered. An earlier countries request is cancelled
     * first.
     */
    public void retrieveCountries() {
        if (countryRequest != null) {
            countryRequest.cancel();
        }

        countryRequest = MbDataService.getServiceInstance().loadUserService()
                .getCountryList(new Response.Listener<WorldRegionCountry[]>() {
                    @Override
                    public void onResponse(WorldRegionCountry[] countries) {
                        // The countries go to the listener only with both a listener and MBO
                        // settings; the step is done either way.
                        if (countryListener != null && credentialsManager.getMBOSettings() != null) {
                            // The preselected country code comes from the location setting, then
                            // the studio setting, then the device locale. A null or empty code at
                            // each step falls through to the next.
                            final String locationDeviceCountryCode = credentialsManager.getMBOSettings().getLocationCountryCode();
                            final String studioDeviceCountryCode = credentialsManager.getMBOSettings().getStudioCountryCode();

                            final String defaultCountryCode;
                            if(locationDeviceCountryCode != null && !locationDeviceCountryCode.isEmpty()) {
                                defaultCountryCode = locationDeviceCountryCode;
                            } else if (studioDeviceCountryCode != null && !studioDeviceCountryCode.isEmpty()) {
                                defaultCountryCode = studioDeviceCountryCode;
                            } else {
                                defaultCountryCode = Locale.getDefault().getCountry();
                            }

                            // The index is the position of the first country whose code matches.
                            // For codes [CA, US, GB] and default "US", the loop stops at index 1.
                            // No match, or an empty locale country that skips the loop, gives 0.
                            boolean found = false;
                            int defaultCountryIndex = 0;
                            if(!defaultCountryCode.isEmpty()) {
                                for (WorldRegionCountry country : countries) {
                                    if (defaultCountryCode.equals(country.getCode())) {
                                        found = true;
                                        break;
                                    }
                                    defaultCountryIndex++;
                                }
                            }
                            if(!found) {
                                defaultCountryIndex = 0;
                            }

                            countryListener.countriesRetrieved(countries, defaultCountryIndex);
                        }
                        // Marked done even when the countries were not delivered, so a missing
                        // listener or missing settings never holds up completion.
                        countryRequestDone = true;
                        checkForRequestCompletion();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed countries lookup is reported to the world region listener and
                        // fails the fetch, as any other failed lookup does.
                        if (countryListener != null) {
                            countryListener.countriesRetrievedWithError(error);
                        }
                        handleFailedRequest(error);
                    }
                });
    }

    /**
     * Provinces do not count toward completion. A failed province lookup reaches only the world
     * region listener, never handleFailedRequest. An earlier province request is cancelled first.
     */
    public void retrieveProvinces(WorldRegionCountry country) {
        if (provinceRequest != null) {
            provinceRequest.cancel();
        }

        provinceRequest = MbDataService.getServiceInstance().loadUserService()
                .getProvinceList(country, new Response.Listener<WorldRegionProvince[]>() {
                    @Override
                    public void onResponse(WorldRegionProvince[] provinces) {
                        if (countryListener != null) {
                            countryListener.provincesRetrieved(provinces);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if (countryListener != null) {
                            countryListener.provincesRetrievedWithError(error);
                        }
                    }
                });
    }

    /**
     * Validates only required fields and returns true when none are required. The &= runs every
     * validator even after one fails, rather than stopping at the first.
     */
    public boolean validateFields() {
        boolean allFieldsValid = true;
        for (final CreateAccountFields field : getRequiredFields()) {
            allFieldsValid &= field.isValid();
        }
        return allFieldsValid;
    }

    /**
     * Sends only required fields, keyed by each field's parameter name, which the enum constructor
     * sets to the constant name; e.g. "FirstName" maps to its current value. Values may be null or
     * "" if never filled. An earlier pending submission is cancelled first.
     */
    public void execAsyncAddOrUpdateClientRequest(boolean isNewClient) {
        if (asyncAddOrUpdateClientsRequest != null) {
            asyncAddOrUpdateClientsRequest.cancel();
        }
        final Map<String, String> parameters = new HashMap<>();
        for (final CreateAccountFields field : getRequiredFields()) {
            final CreateAccountFieldInfo info = field.getInfo();
            // Keys never collide, because each comes from a distinct constant name.
            parameters.put(info.getParameterName(), info.getValue());
        }

        final Client client = new Client();
        // A new client is sent without an id. An update takes the id of the stored client, so a
        // call with isNewClient false expects a client to be stored already.
        client.setId(isNewClient ? null : credentialsManager.getClient().getId());

        asyncAddOrUpdateClientsRequest = new AsyncAddOrUpdateClientRequest(client, parameters,
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    asyncAddOrUpdateClientsRequest = null;

                    if (listener != null) {
                        listener.asyncAddOrUpdateClientsRequestFinishedWithErrors(error);
                    }
                }
            }, new Response.Listener<AddOrUpdateClientResponse>() {

                @Override
                public void onResponse(AddOrUpdateClientResponse response) {
                    Client client = response.getClient();
                    // The returned client is stored only on success, but the listener receives the
                    // response either way and has to check its status.
                    if (response.isSuccess()) {
                        credentialsManager.setClient(client);
                    }
                    asyncAddOrUpdateClientsRequest = null;
                    if (listener != null) {

                        listener.asyncAddOrUpdateClientsRequestFinished(response);
                    }
                }
            }
        );

        asyncAddOrUpdateClientsRequest.execute();
    }

    /**
     * Uses the entered user information to update the MBO user information and, for subscriber
     * users, then updates the client as well.
     */
    public void execUpdateClientRequests() {
        // Cancels any earlier pending user update before starting another.
        if (updateUserDataRequest != null) {
            updateUserDataRequest.cancel();
        }

        // Get the existing client data, or create a new client object
        Client existingClient = credentialsManager.getClient();
        if (existingClient == null) {
            existingClient = new Client();
        }

        final User updatedUser;
        // Field values are merged onto the stored client, or onto a new one, then converted into a
        // User combined with the current MBAuth user. That User is what the server receives.
        final Client updatedClient = updateClientWithFieldValues(existingClient);
        updatedUser = UserHelper.userFromClient(updatedClient, MBAuth.getUser());

        updateUserDataRequest = MbDataService.getServiceInstance().loadUserService()
                .updateUserData(updatedUser, new Response.Listener<Void>() {
                    @Override
                    public void onResponse(Void response) {
                        // The signed-in user is replaced only after the server accepts the update.
                        // Subscribers then go on to a client update with the stored client's id.
                        // Others get a locally built response with status "Success", so the
                        // listener sees the same callback on both paths.
                        MBAuth.setUser(updatedUser);
                        if (credentialsManager.isSubscriberUser()) {
                            execAsyncAddOrUpdateClientRequest(false);
                        } else if (listener != null) {
                            final AddOrUpdateClientResponse clientResponse = new AddOrUpdateClientResponse();
                            clientResponse.setStatus("Success");
                            listener.asyncAddOrUpdateClientsRequestFinished(clientResponse);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed user update stops the chain, and no client request is sent.
                        if (listener != null) {
                            listener.asyncAddOrUpdateClientsRequestFinishedWithErrors(error);
                        }
                    }
                });
    }

    /**
     * Used to store viewDomain information about specific fields that can be collected from the
     * create account view domain
     */
    public enum CreateAccountFields {
        /**
         * Each constant passes a label, a hint, the widget class that createWidgetView builds, and
         * whether it is required before any server lookup. The constructor chosen may also add a
         * validator or an input type.
         */
        FirstName(R.string.create_account_label_first_name,
                R.string.empty_message, CreateAccountFieldName.class, true),
        MiddleName(R.string.create_account_label_middle_name,
                R.string.empty_message, CreateAccountFieldName.class, false),
        LastName(R.string.create_account_label_last_name,
                R.string.empty_message, CreateAccountFieldName.class, true),
        /**
         * ValidateNull replaces the default ValidateEmptyText for this checkbox field, whose value
         * starts as "false" rather than "".
         */
        EmailOptIn(R.string.create_account_label_email_optin,
                R.string.empty_message, CreateAccountFieldCheckbox.class, true, new ValidateNull()),
        HomeLocation(R.string.create_account_label_homelocation,
                R.string.empty_message, CreateAccountFieldSpinner.class, true),
        Gender(R.string.create_account_label_gender,
                R.string.empty_message, CreateAccountFieldGender.class, false),
        /**
         * These text fields pass InputType flags combined with bitwise or. createWidgetView
         * applies them to the CreateAccountFieldText view.
         */
        AddressLine1(R.string.create_account_label_address_line1, R.string.empty_message,
                CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS, false),
        City(R.string.create_account_label_city, R.string.empty_message,
                CreateAccountFieldText.class, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS, false),
        State(R.string.create_account_label_state,
                R.string.empty_message, CreateAccountFieldProvinceSpinner.class, false, new ValidateNull()),
        /**
         * Country passes hint resource 0, while every other field uses the empty hint message.
         */
        Country(R.string.create_account_label_country, 0, CreateAccountFieldCountry.class, true),
        PostalCode(R.string.create_account_label_postal_code,
                R.string.empty_message, CreateAccountFieldPostalCode.class, false),
        MobilePhone(R.string.create_account_label_mobile_phone,
                R.string.empty_message, CreateAccountFieldPhoneNumber.class, false),
        HomePhone(R.string.create_account_label_home_phone,
                R.string.empty_message, CreateAccountFieldPhoneNumber.class, false),
        WorkPhone(R.string.create_account_label_work_phone,
                R.string.empty_message, CreateAccountFieldPhoneNumber.class, false),
        BirthDate(R.string.create_account_label_birth_date,
                R.string.empty_message, CreateAccountFieldDate.class, true, new ValidateBirthDate()),
        ReferredBy(R.string.create_account_label_referred_by,
                R.string.empty_message, CreateAccountFieldSpinner.class, false),
        EmergencyContactInfoName(R.string.create_account_label_emergency_contact_info_name,
                R.string.empty_message, CreateAccountFieldLength50.class, InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_WORDS
                | InputType.TYPE_TEXT_VARIATION_PERSON_NAME, false),
        EmergencyContactInfoRelationship(R.string.create_account_label_emergency_contact_info_relationship,
                R.string.empty_message, CreateAccountFieldLength50.class, false),
        EmergencyContactInfoPhone(R.string.create_account_label_emergency_contact_info_phone,
                R.string.empty_message, CreateAccountFieldPhoneNumber.class, false),
        /**
         * Declared not required. lookForLiabilityInfo raises the flag when liability terms are
         * enabled, and ValidateBoolean checks its "true" or "false" value.
         */
        LiabilityRelease(R.string.create_account_label_liability_release,
                R.string.empty_message, CreateAccountFieldAgreeText.class, false, new ValidateBoolean());

        /**
         * Built once per constant. It holds the label, hint, parameter name and value read by both
         * the form and the submission code.
         */
        private CreateAccountFieldInfo info;
        /**
         * The required flag can change at runtime. originalRequiredValue keeps the declared value
         * so resetFieldValues can restore it.
         */
        private boolean required;
        /**
         * Only read and written through hideValidation and setHideValidation; false by default.
         */
        private boolean hideValidation;

        private boolean originalRequiredValue;
        /**
         * -1 means no input type was given. createWidgetView applies only values of 0 or more.
         */
        private int inputType = -1;
        private Class<? extends CreateAccountFieldView<?>> viewTypeClass;
        private ValidateField<CreateAccountFieldInfo> validator;
        /**
         * Resource id returned by getRequiredMessageResource. It defaults to the label resource
         * unless a constructor passes another.
         */
        private int requiredMessageResource;

        /**
         * Every constructor form ends in the four-argument one, which sets the defaults. The
         * longer forms then overwrite the validator, the input type or the message resource after
         * it returns.
         */
        CreateAccountFields(int label, int hint,
                            Class<? extends CreateAccountFieldView<?>> viewTypeClass, boolean required, ValidateField<CreateAccountFieldInfo> validator, int requiredMessageResource) {
            this(label, hint, viewTypeClass, required, validator);
            this.requiredMessageResource = requiredMessageResource;
        }


        CreateAccountFields(int label, int hint,
                            Class<? extends CreateAccountFieldView<?>> viewTypeClass, boolean required, ValidateField<CreateAccountFieldInfo> validator) {
            this(label, hint, viewTypeClass, required);
            this.validator = validator;
        }


        /**
         * For text widgets: keeps the four-argument defaults, including ValidateEmptyText, and
         * adds an input type.
         */
        CreateAccountFields(int label, int hint,
                            Class<? extends CreateAccountFieldText> viewTypeClass, int inputType,
                            boolean required) {
            this(label, hint, viewTypeClass, required);
            this.inputType = inputType;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        CreateAccountFields(int labelText, int hintText,
                            Class<CreateAccountFieldText> viewTypeClass, int inputType, boolean required,
                            ValidateField<CreateAccountFieldInfo> validator, int requiredMessageResource) {
            // Goes through the text-widget form with a validator, then overrides the message
            // resource.
            this(labelText, hintText, viewTypeClass, inputType, required, validator);
            this.requiredMessageResource = requiredMessageResource;
        }


        CreateAccountFields(int labelText, int hintText,
                            Class<CreateAccountFieldText> viewTypeClass, int inputType, boolean required,
                            ValidateField<CreateAccountFieldInfo> validator) {
            // Keeps the text-widget defaults and input type, then replaces ValidateEmptyText with
            // the given validator.
            this(labelText, hintText, viewTypeClass, inputType, required);
            this.validator = validator;
        }

        /**
         * Base constructor. The parameter name is the constant's own name, so FirstName is sent as
         * "FirstName". The default validator is ValidateEmptyText, and the required message
         * defaults to the label.
         */
        CreateAccountFields(int labelText, int hintText,
                            Class<? extends CreateAccountFieldView<?>> viewTypeClass, boolean required) {
            this.required = required;
            this.originalRequiredValue = required;
            this.viewTypeClass = viewTypeClass;
            info = new CreateAccountFieldInfo();
            info.setHint(hintText);
            info.setLabel(labelText);
            info.setParameterName(name());
            this.validator = new ValidateEmptyText();
            this.requiredMessageResource = labelText;
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        public View createWidgetView(Context context) {
            // The value read here is applied last, after the info and the input type are set on
            // the view.
            final String value = info.getValue();

            CreateAccountFieldView view = null;
            if (viewTypeClass != null) {
                try {
                    final Constructor<?> c = viewTypeClass.getConstructor(Context.class);

                    /*
                     * The view is held as a raw CreateAccountFieldView so that
                     * setWidgetValue(String) can be called at the end of this
                     * method.
                     */
                    view = (CreateAccountFieldView) c.newInstance(context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (view != null) {
                view.setLayoutParams(
                        new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
                view.setInfo(info);

                // The input type applies only to text widgets, and only when one was declared.
                if (view instanceof CreateAccountFieldText && inputType >= 0) {
                    ((CreateAccountFieldText) view).setInputType(inputType);
                }

                // The tag is the enum constant, so code holding the view can tell which field it
                // edits.
                view.setTag(this);

                view.setWidgetValue(value);
            }

            return view;
        }

        /**
         * Contains information used to describe the create account field.
         *
         * @return label, hint and value
         */
        public CreateAccountFieldInfo getInfo() {
            return info;
        }

        /**
         * Gets whether this field is required for account creation.
         */
        public boolean isRequired() {
            return required;
        }

        /**
         * Sets whether this field is required for account creation.
         */
        public void setRequired(boolean required) {
            this.required = required;
        }

        /**
         * Gets whether to hide the validation text.
         */
        public boolean hideValidation() {
            return hideValidation;
        }

        /**
         * Sets whether to hide the validation text.
         */
        public void setHideValidation(boolean hideValidation) {
            this.hideValidation = hideValidation;
        }

        /**
         * Runs this constant's validator against its info. A validator passed to a constructor
         * replaces ValidateEmptyText.
         */
        public boolean isValid() {
            return validator.validate(info);
        }

        /**
         * Declared required value, used by resetFieldValues to undo runtime changes.
         */
        public boolean getOriginalRequiredValue() {
            return originalRequiredValue;
        }

        public int getRequiredMessageResource() {
            return requiredMessageResource;
        }

        /**
         * Replaces the message resource after construction. As enum state, the change affects
         * every form.
         */
        public void setRequiredMessageResource(int requiredMessageResource) {
            this.requiredMessageResource = requiredMessageResource;
        }
    }
}
