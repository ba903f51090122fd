package com.weldaza.fma.views;

import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.domain.view.ClientViewDomain;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.geofence.NotificationFactory;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.api.json.AllGymsRequest;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.util.GCMHelper;
import com.weldaza.fma.util.NavigationActivityHelper;
import com.weldaza.fma.views.fragments.NotificationFragment;
import com.weldaza.fma.views.fragments.ProfileMyClassesFragment;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;

import java.io.Serializable;

import timber.log.Timber;

/**
 * The launcher. Loads the owner's studio list, replays the stored sign-in when a studio is already
 * chosen, and goes on to the tutorial (first run), the studio choice (no studio chosen) or the main
 * screen. Notifications open this screen with their extras, which go on to the main screen's first
 * page.
 */
public class SplashActivity extends FMAActionBarActivity implements ClientViewDomain.ClientViewDomainListener {

    /**
     * Replays the stored sign-in; each outcome comes back through one of the validation callbacks
     * below.
     */
    private ClientViewDomain mValidateDomain;
    /**
     * Set only while the studio list is loading: cleared by both callbacks and cancelled in
     * onDestroy.
     */
    private AllGymsRequest allGymsRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_splash, container);

        mValidateDomain = new ClientViewDomain(getFMAApplication().getCredentialsManager(), this, this);
        mValidateDomain.onCreate(savedInstanceState);

        loadGyms();
    }

    @Override
    protected void onDestroy() {
        // A cancelled Volley request delivers no response, so neither callback runs on a destroyed
        // screen.
        super.onDestroy();
        if (allGymsRequest != null) {
            allGymsRequest.cancel();
            allGymsRequest = null;
        }
    }

    private void loadGyms() {
        allGymsRequest = new AllGymsRequest(ApplicationConstants.OWNER_ID, new Response.Listener<InitResponse>() {
            @Override
            public void onResponse(InitResponse response) {
                // Cleared first, so onDestroy never cancels a request that has already answered.
                allGymsRequest = null;
                onGymsLoaded(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                allGymsRequest = null;
                // A reply the app cannot read is a server fault; anything else is taken as the
                // network failing.
                int messageId = error instanceof ParseError ? R.string.server_data_error
                        : R.string.network_operation_error;
                showLoadError(new ApplicationException(getString(messageId), error));
            }
        });
        allGymsRequest.execute();
    }

    private void onGymsLoaded(InitResponse response) {
        Timber.d("Studios loaded: " + response.getStatus());
        if (response.getStatus() == InitResponse.Status.NO_GYMS_AVAILABLE) {
            // Without a studio there is nothing to choose or show.
            showLoadError(new ApplicationException(getString(R.string.splash_no_studios)));
            return;
        }

        CredentialsManager credentialsManager = getFMAApplication().getCredentialsManager();
        // Drops the chosen studio and its data when it is no longer in the list.
        credentialsManager.setGyms(response.getGyms());

        if (credentialsManager.getGymId() == null) {
            // The studio choice signs the user in for the chosen studio itself.
            goNext();
        } else {
            // Every outcome of the replay ends in goNext, directly or through continueAnonymously.
            mValidateDomain.reValidateClient();
        }
    }

    /**
     * The load failed: the error dialog offers to try again or to leave the app.
     */
    private void showLoadError(Exception exception) {
        SparseArray<CharSequence> buttonLabels = DialogHelper.createDialogsButtonsLabelsArray(null,
                getString(R.string.splash_retry), getString(R.string.close));
        EngageDialog.Builder builder = DialogHelper.createErrorDialogBuilder(this,
                getString(R.string.dialog_error_title), exception, buttonLabels,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only the retry button loads again; any other button closes the app.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            loadGyms();
                        } else {
                            finish();
                        }
                    }
                });
        // With no builder nothing is shown and the screen stays as it is.
        if (builder != null) {
            // Back cannot dismiss the dialog, so the user must choose to retry or to close.
            builder.setCancelable(false);
            builder.show();
        }
    }

    /**
     * The first run shows the tutorial, which goes on to the next screen when done.
     */
    private void goNext() {
        // Several callbacks can lead here; once the screen is finishing, a later one must not open
        // a second screen.
        if (isFinishing()) {
            return;
        }
        SharedPreferences preferences = getSharedPreferences(Application.APPLICATION_PREFS_NAME, MODE_PRIVATE);
        // A missing key counts as the first run. The tutorial goes on through startNextScreen
        // itself, without the notification extras.
        if (preferences.getBoolean(Application.APPLICATION_SHOW_TUTORIAL_KEY, true)) {
            NavigationActivityHelper.startTutorialActivity(this);
        } else {
            startNextScreen(this, getIntent().getExtras());
        }
        // The launcher leaves the back stack, so back from the next screen does not return here.
        finish();
    }

    /**
     * Opens the studio choice when no studio is chosen, else the main screen. A notification's
     * message opens the notification list and a check-in visit the client's classes, which open
     * the visit.
     *
     * @param extras the extras of the intent that opened the app, or null
     */
    static void startNextScreen(Context context, Bundle extras) {
        Context appContext = context.getApplicationContext();
        // Static, so it reads the credentials directly; the tutorial calls it too.
        if (CredentialsManager.getInstance(context).getGymId() == null) {
            NavigationActivityHelper.startInitLocationActivity(appContext);
            return;
        }
        String selectedItemTag = null;
        Bundle args = new Bundle();
        if (extras != null) {
            Serializable visit = extras.getSerializable(NotificationFactory.EXTRA_VISIT_CHECK_IN);
            String message = extras.getString(GCMHelper.EXTRA_MESSAGE);
            // A check-in visit wins over a message when both extras are set.
            if (visit != null) {
                selectedItemTag = ProfileMyClassesFragment.class.getName();
                args.putSerializable(NotificationFactory.EXTRA_VISIT_CHECK_IN, visit);
            } else if (message != null) {
                selectedItemTag = NotificationFragment.class.getName();
                args.putString(GCMHelper.EXTRA_MESSAGE, message);
            }
        }
        // With neither extra the tag is null and the arguments empty.
        NavigationActivityHelper.startMainNavigationActivity(appContext, selectedItemTag, args);
    }

    /**
     * The stored sign-in could not be replayed: the session goes on anonymously.
     */
    private void continueAnonymously() {
        // Whatever the reply, the app goes on; only the auth state differs.
        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token response) {
                // The stored user is dropped first, so the new token is never paired with the
                // failed sign-in.
                MBAuth.setUser(null);
                MBAuth.setAccessToken(response);
                goNext();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The session goes on with whatever MBAuth already holds.
                goNext();
            }
        });
    }

    @Override
    public void validationWillStart() {
    }

    @Override
    public void validationAnonymous() {
        goNext();
    }

    @Override
    public void validationSubscriberFinished(Client mboClient, Exception fmaException) {
        // Goes on whether or not the client record was found.
        goNext();
    }

    @Override
    public void validationConnectFinished(User connectUser, Exception fmaException) {
        if (fmaException != null) {
            continueAnonymously();
        } else {
            // The signed-in user's client record at the chosen studio
            mValidateDomain.fetchSubscriberClient();
        }
    }

    @Override
    public void validationUsernameChangeRequest(User connectUser, String password) {
        // The request is not handled here; the app simply goes on.
        goNext();
    }

    @Override
    public void validationAccountAlreadyExists(String username) {
        continueAnonymously();
    }

    @Override
    public void validationEmailDoesntExist(String username, String password) {
        continueAnonymously();
    }

    @Override
    public void prepareForConversion(String username, String password, EngageUser userModel) {
        goNext();
    }

    @Override
    public void facebookLoginFinishedWithNotLinkedResult(String facebookToken) {
    }

    @Override
    public void facebookSignUpFinishedWithError(Exception exception) {
    }
}
