/*
 * Lets the user choose a studio (gym) from the credentials manager's list through linked country,
 * state and studio spinners, then saves it and runs a chain of requests before opening the main
 * navigation screen. Saving clears the current gym, stores the new id, registers the device with
 * the current auth user's id, and asks LocationInfoViewDomain for the Engage studio information.
 * That callback starts ClientViewDomain's subscriber fetch. The validation callbacks, directly or
 * after fetching an anonymous token, then call fetchLocationInfoFromCoreSoftware, whose completion
 * leads to goNextStep. Failures reported through locationInfoRequestFinishedWithErrors or the
 * token service end in an error dialog whose positive button finishes the activity.
 */
package com.weldaza.fma.views.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.domain.view.LocationInfoViewDomain;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.FMAButtonHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.widgets.SelectionHierarchyBuilder;
import com.weldaza.fma.views.widgets.SelectionItem;
import com.weldaza.fma.views.widgets.SmartSpinner;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

import java.util.List;

public class LocationPickerFragment extends FMAFragment implements
        ClientViewDomain.ClientViewDomainListener,
        LocationInfoViewDomain.LocationInfoViewDomainListener {

    /**
     * Domain to check if user already exist in the core software.
     */
    private ClientViewDomain mValidateDomain;
    /**
     * Domain to obtain all locations/studio information.
     */
    private LocationInfoViewDomain mLocationInfoDomain;

    /**
     * Stays disabled until the studio spinner reports a selection that carries a Gym.
     */
    private Button saveButton;

    private DialogHelper dialogHelper;

    /**
     * Form one chain from country to state to studio. Only the studio level's selection decides
     * what gets saved.
     */
    private SmartSpinner countrySpinner, stateSpinner, studioSpinner;

    private CredentialsManager credentialsManager;

    /**
     * Id of the last studio selected. It is null until one is picked, and the save button ignores
     * clicks while it is null.
     */
    private String selectedGymId;

    /**
     * Returns a fragment with an empty arguments bundle; the name parameters are not placed into
     * it.
     */
    public static LocationPickerFragment newInstance(String pFirstName, String pLastName) {
        LocationPickerFragment f = new LocationPickerFragment();

        Bundle args = new Bundle();
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_location_picker, container, false);

        credentialsManager = getFMAApplication().getCredentialsManager();
        final List<Gym> gyms = credentialsManager.getGyms();

        saveButton = (Button) v.findViewById(R.id.save_location);
        saveButton.setEnabled(false);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGymId != null) {
                    onSaveGymSelected(selectedGymId);
                }
            }
        });

        dialogHelper = new DialogHelper(getActivity());

        // Locations Information

        countrySpinner = (SmartSpinner) v.findViewById(R.id.country);
        stateSpinner = (SmartSpinner) v.findViewById(R.id.state);
        studioSpinner = (SmartSpinner) v.findViewById(R.id.studio);

        // Spinner hierarchy setup.
        countrySpinner.setNextSmartSpinner(stateSpinner);
        // Setting visible only with multiple items, then if there is only one item on the list
        // we automatically pick that element as the selected element.
        countrySpinner.setVisibleOnlyWithMultipleItems(true);
        countrySpinner.setHint(R.string.spinner_country_hint);

        stateSpinner.setNextSmartSpinner(studioSpinner);
        stateSpinner.setVisibleOnlyWithMultipleItems(true);
        stateSpinner.setHint(R.string.spinner_state_hint);

        studioSpinner.setHint(R.string.spinner_studio_hint);

        // Selection is tracked only at the studio level, because only its items are expected to
        // carry a Gym tag.
        studioSpinner.setOnItemSelectedListener(createOnGymItemSelectedListener());

        // The hierarchy built from the gym list is handed to the country spinner, the top of the
        // chain.
        List<SelectionItem> items = SelectionHierarchyBuilder.buildSelectionHierarchy(gyms);

        countrySpinner.setSelectionItems(items);

        FMAButtonHelper.setButtonBackgroundColor(saveButton,
                ContextCompat.getColor(getContext(), R.color.primaryAction));

        // Both domains are created and restored before the single-gym check below, because
        // onSaveGymSelected immediately uses mLocationInfoDomain.
        mLocationInfoDomain = new LocationInfoViewDomain(credentialsManager, this);

        mLocationInfoDomain.onCreate(savedInstanceState);

        mValidateDomain = new ClientViewDomain(credentialsManager, this, this);
        mValidateDomain.onCreate(savedInstanceState);

        // With gyms.size() == 1, e.g. one studio, there is nothing to pick, so its id is saved and
        // the request chain starts while the view is still being created.
        if (gyms.size() == 1) {
            // With a single gym available, save it right away.
            final int ITEM = 0;
            selectedGymId = gyms.get(ITEM).getId();
            onSaveGymSelected(
                    selectedGymId);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        //Cancel any requests that might be pending.
        mLocationInfoDomain.onPause();
        // Closes the progress dialog so it does not stay over the screen once the domain's pending
        // requests are cancelled.
        dialogHelper.hideModalProgressDialog();
    }

    protected void onSaveGymSelected(String gymId) {
        // The old gym is cleared before the new id is set, so no state from the previous gym
        // remains in the credentials manager.
        credentialsManager.clearGym();
        credentialsManager.setGymId(gymId);
        String clientID = "";
        User oAuthUser = MBAuth.getUser();
        // The client id stays empty when MBAuth has no user, and the device is registered anyway.
        if (oAuthUser != null) {
            clientID = String.valueOf(oAuthUser.getId());
        }
        //Here we sync the device with engage after the user has selected
        // a location
        GCMHelper.registerDevice(getActivity(), clientID, false);
        dialogHelper.showModalProgressDialog();
        //after the user select studio we ask for Engage Studio information
        mLocationInfoDomain.fetchEngageStudioInformation(gymId);
    }

    private AdapterView.OnItemSelectedListener createOnGymItemSelectedListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                saveButton.setEnabled(true);

                // The button is enabled first and then disabled again through onNothingSelected
                // when the item's tag is not a Gym, so net enablement follows whether a gym was
                // found.
                SelectionItem selectionItem = (SelectionItem) parent.getItemAtPosition(pos);
                Gym gym = (Gym) selectionItem.getTag();

                if (gym != null) {
                    selectedGymId = gym.getId();
                } else { // An item without a gym has been selected, consider this a null tag
                    onNothingSelected(parent);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                saveButton.setEnabled(false);
            }
        };
    }

    @Override
    public void locationEngageInfoRequestFinished(CredentialsManager credentialsManager) {
        /*
         * After obtaining location information from Engage we proceed to fetch the
         * subscriber client.
         */
        mValidateDomain.fetchSubscriberClient();
    }

    @Override
    public void locationMBOInfoRequestFinished(CredentialsManager credentialManager) {
        // Go to Next step
        goNextStep();
    }

    /**
     * Failures from LocationInfoViewDomain use the same error path as the token requests.
     */
    @Override
    public void locationInfoRequestFinishedWithErrors(Exception exception) {
        onServerRequestError(exception);
    }

    /**
     * Shared method used when a web request fails.
     *
     * @param error
     */
    private void onServerRequestError(final Exception error) {
        // Only the positive button finishes the activity; the user cannot continue from this
        // screen after a failed request.
        dialogHelper.hideModalProgressDialog();
        dialogHelper.showErrorDialog(error, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Submit button clicked
                    getActivity().finish();
                }
            }
        });
    }


    @Override
    public void validationWillStart() {
    }

    /**
     * Moves on to the core software location request whatever client or exception arrives.
     */
    @Override
    public void validationSubscriberFinished(Client mboClient, Exception exception) {
        mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
    }

    @Override
    public void validationAnonymous() {
        /*
         * We can't continue with location information if we can't obtain the anonymous token.
         */
        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {

            // The token is stored in MBAuth before the location request, which is expected to rely
            // on it.
            @Override
            public void onResponse(Token tokenResponse) {
                MBAuth.setAccessToken(tokenResponse);
                mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                onServerRequestError(error);
            }
        });

    }

    @Override
    public void validationConnectFinished(User user, Exception exception) {
        // A failed connect validation falls back to an anonymous token and goes straight to the
        // location request. Success fetches the subscriber client instead.
        if (exception != null) {
            /*
             * We can't continue with location information if we can't obtain the anonymous token.
             */
            MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {

                @Override
                public void onResponse(Token tokenResponse) {
                    MBAuth.setAccessToken(tokenResponse);
                    mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();

                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    onServerRequestError(error);
                }
            });

        } else {
            mValidateDomain.fetchSubscriberClient();
        }
    }

    @Override
    public void prepareForConversion(String username, String password, EngageUser model) {
        // Conversion data is not used here; the chain simply continues with the location request.
        mLocationInfoDomain.fetchLocationInfoFromCoreSoftware();
    }


    @Override
    public void validationUsernameChangeRequest(User user, String password) {

    }

    @Override
    public void validationEmailDoesntExist(String username, String password) {

    }

    @Override
    public void validationAccountAlreadyExists(String email) {

    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(String facebookToken) {
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception exception) {
    }


    /**
     * Reached only from locationMBOInfoRequestFinished, the last step of the chain, and passes the
     * application context to the navigation helper.
     */
    private void goNextStep() {
        /*
         * Navigate to the main navigation screen.
         */
        NavigationActivityHelper.startMainNavigationActivity(getActivity().getApplication(), null);
    }
}
