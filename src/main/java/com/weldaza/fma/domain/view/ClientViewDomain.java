/*
 * Signs a client in for a screen hosted by either an Activity or a Fragment and reports each
 * outcome through ClientViewDomainListener. login first fetches an app access token and then asks
 * the user service whether the username exists. A known user goes through validateLogin and
 * fetchClient. A 404 falls back to the subscriber login, whose result can feed
 * convertUserFromSubscriber. Facebook login and sign-up go through the SDK's LoginManager, whose
 * results reach facebookCallback only after onCreate registers it and the host forwards
 * onActivityResult. Session state is shared through MBAuth (token and user) and CredentialsManager
 * (stored client), and several error paths clear both.
 */
package com.weldaza.fma.domain.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.weldaza.fma.Application;
import com.weldaza.fma.R;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.exception.ConnectLoginFailureException;
import com.weldaza.fma.model.Client;
import com.weldaza.fma.model.GetClientsResponse;
import com.weldaza.fma.server.api.xml.AsyncGetClientsRequest;
import com.weldaza.fma.util.StringUtil;
import com.galrelor.connect.utils.MBVolleyUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.EngageUser;
import com.galrelor.domain.ThirdPartyProviderSignUpModel;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.apiModels.ErrorCodeResponse;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class ClientViewDomain extends ViewDomain {
	/**
	 * Receives the end of every flow. In the shown calls, the two "Finished" callbacks carry
	 * either a result with a null exception or a null result with an exception.
	 */
	public interface ClientViewDomainListener {
		public void validationWillStart();
        public void validationAnonymous();
		/**
		 * A null client with a null exception is also possible: a 1xx reply or a response without
		 * a client both reach onSubscriberClientFetchComplete(null).
		 */
		public void validationSubscriberFinished(Client mboClient, Exception fmaException);
		public void validationConnectFinished(User connectUser, Exception fmaException);
		public void validationUsernameChangeRequest(User connectUser, String password);
        public void validationAccountAlreadyExists(String username);
        public void validationEmailDoesntExist(String username, String password);
        public void prepareForConversion(String username, String password, EngageUser userModel);
        void facebookLoginFinishedWithNotLinkedResult(String facebookToken);
        void facebookSignUpFinishedWithError(Exception exception);
    }
	
	private Activity mActivity;
	private Fragment mFragment;
	private ClientViewDomainListener mValidateClientListener;
    /**
     * Holds the in-flight clients request so that a new fetch or onPause can cancel it. Both of
     * its callbacks reset the field to null once they run.
     */
    private AsyncGetClientsRequest asyncGetClientsRequest;
	/**
	 * A null manager is replaced in onResume. The login and conversion methods read it directly,
	 * so it must be set before they are called.
	 */
	private CredentialsManager mCredentialsManager;

    /**
     * Bridges the SDK login screen's activity result to facebookCallback; onActivityResult feeds
     * it and onCreate registers the callback.
     */
    private CallbackManager callbackManager = CallbackManager.Factory.create();
    private FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // On success the SDK token goes straight to the server exchange, the same path a
            // cached token takes in loginWithFacebook.
            loginWithFacebookToken(loginResult.getAccessToken().getToken());
        }

        @Override
        public void onCancel() {
            // A cancel is routed through onSubscriberLoginError, so the listener receives the
            // generic invalid-login ApplicationException with the cancel message as its cause.
            Exception e = new ApplicationException(getContext().getString(R.string.dialog_facebook_user_cancel));
            onSubscriberLoginError(null ,e);
        }

        @Override
        public void onError(FacebookException e) {
            onSubscriberLoginError(null, e);
        }
    };

	/**
	 * Shared by both public constructors. It initialises the Facebook SDK with the application
	 * context before any LoginManager call, and it leaves both host fields null for the caller to
	 * set one.
	 */
	private ClientViewDomain(CredentialsManager pCredentialsManager, ClientViewDomainListener pListener) {
        FacebookSdk.sdkInitialize(Application.getInstance().getApplicationContext());
		mCredentialsManager = pCredentialsManager;
		mValidateClientListener = pListener;
	}
		
	public ClientViewDomain(CredentialsManager pCredentialsManager, Fragment pFragment, ClientViewDomainListener pListener) {
		this(pCredentialsManager, pListener);
		mFragment = pFragment;
	}
	
	public ClientViewDomain(CredentialsManager pCredentialsManager, Activity pActivity, ClientViewDomainListener pListener) {
		this(pCredentialsManager, pListener);
		mActivity = pActivity;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (mCredentialsManager == null) {
			// Lets a domain built with a null manager recover the shared instance once the screen
			// resumes.
			mCredentialsManager = CredentialsManager.getInstance(getContext());
		}
	}
	
	/**
	 * An existing MBAuth session skips authentication and only reloads the user. Otherwise the
	 * stored credentials are replayed through login, so blank stored values end in
	 * validationAnonymous.
	 */
	public void reValidateClient() {
	    if (MBAuth.isLoggedIn()) {
	        fetchClient();
	    } else {
            final String username = mCredentialsManager.getClientUsername();
            final String password = mCredentialsManager.getClientPassword();
            login(username, password);
        }
	}
	
	/**
	 * Every call to the user service below needs the app token, so the existence check runs only
	 * inside the token callback and never in parallel with it.
	 */
	public void login(final String username, final String password) {
		if (mValidateClientListener != null) {
			mValidateClientListener.validationWillStart();
		}

        MbDataService.getServiceInstance().loadTokenService().getAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token accessToken) {
                // Saved before branching, so the anonymous path also keeps a usable app token in
                // MBAuth.
                MBAuth.setAccessToken(accessToken);

                // Either blank value counts as anonymous: the client is cleared and no lookup is
                // made. For example, username "ann" with an empty password calls
                // validationAnonymous.
                if (StringUtil.isEmpty(username) || StringUtil.isEmpty(password)) {
                    mCredentialsManager.setClient(null);
                    onAnonymousResult();
                } else {
                    MbDataService.getServiceInstance().loadUserService().doesUserExist(username, accessToken, new Response.Listener<User>() {
                        @Override
                        public void onResponse(User existingUser) {
                            //User exists in connect system, proceed with Connect User Login
                            validateLogin(username, password);
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Only an HTTP 404 means "unknown here, try the subscriber system". A
                            // null error, a missing networkResponse (for example a timeout) or any
                            // other status clears the session and reports a failed login.
                            if (error != null && error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
                                //User doesn't exist on connect, try to authenticate on old mbo system
                                validateSubscriberLogin(username, password);
                            } else {
                                //User is not valid
                                mCredentialsManager.setClient(null);
                                MBAuth.setUser(null);
                                onConnectUserLoginError(null, error);
                            }
                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mCredentialsManager.setClient(null);
                // A token failure is reported as the generic network error through
                // validationConnectFinished, not as an invalid login.
                onTokenError(null);
            }
        });
	}

    /**
     * On success the user profile is loaded through fetchClient. The failure is wrapped in
     * ConnectLoginFailureException; because onConnectUserLoginError only replaces null exceptions,
     * the listener receives this wrapper unchanged.
     */
    private void validateLogin(final String username, final String password) {
        MBAuth.login(username, password, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token accessToken) {
                fetchClient();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ConnectLoginFailureException ce = new ConnectLoginFailureException(error);
                onConnectUserLoginError(null, ce);
            }
        });
    }
	
	/**
	 * Uses the site id of the stored gym credentials, which must exist. The engage token is
	 * requested first because createEngageUser needs it.
	 */
	public void convertUserFromSubscriber(final String username, final String password, final EngageUser model) {
		final String subscriberID = mCredentialsManager.getGymCredentials().getSiteid();

        MbDataService.getServiceInstance().loadTokenService().getEngageAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token engageAccessToken) {
                MbDataService.getServiceInstance().loadUserService().createEngageUser(subscriberID, engageAccessToken, model, new Response.Listener<User>() {
                    @Override
                    public void onResponse(User user) {
                        //Creation of Engage User successful, now we can prompt user for username conflict if necessary
                        int userId = user.getId();
                        // Records the conversion with the new user's id before any follow-up login
                        // or prompt.
                        Application.getInstance().sendGAEvent("Conversion","User Converted to Connect","UserID",userId);

                        final String regex = "(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";
                        if(Pattern.matches(regex, username)) {
                            validateLogin(username, password);
                        }
                        else if (mValidateClientListener != null) {
                            mValidateClientListener.validationUsernameChangeRequest(user, password);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        //Request sent but error occurred
                        ErrorCodeResponse res = MBVolleyUtils.getErrorResponseFromVolleyError(error);
                        if (res != null) {
                            // Only these two server error codes get dedicated callbacks, and 329
                            // passes a null username. Any other code, or a body that yields no
                            // ErrorCodeResponse, ends in the generic network error.
                            switch (res.ErrorCode) {
                                case 354:
                                    if (mValidateClientListener != null){
                                        mValidateClientListener.validationEmailDoesntExist(username, password);
                                    }
                                    break;
                                case 329:
                                    if (mValidateClientListener != null) {
                                        mValidateClientListener.validationAccountAlreadyExists(null);
                                    }
                                    break;
                                default:
                                    onTokenError(null);
                                    break;
                            }
                        } else {
                            onTokenError(null);
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onTokenError(null);
            }
        });
	}
	
	/**
	 * Called from login after a 404, and callable directly. Success does not sign anyone in: it
	 * wraps the subscriber token and password in an EngageUser, the model type that
	 * convertUserFromSubscriber takes, and hands it to prepareForConversion.
	 */
	public void validateSubscriberLogin(final String username, final String password) {
        final String subscriberID = mCredentialsManager.getGymCredentials().getSiteid();

        MBAuth.subscriberLogin(username, password, subscriberID, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token subscriberToken) {
                //We found them, now they can go on and make a connect user
                final EngageUser model = new EngageUser(subscriberToken, password);
                if (mValidateClientListener != null) {
                    mValidateClientListener.prepareForConversion(username, password, model);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The stored client is cleared so a failed subscriber login leaves no stale client
                // behind; the error is then reported as an invalid login.
                mCredentialsManager.setClient(null);
                onSubscriberLoginError(null, error);
            }
        });
	}
	
	/**
	 * Prefers the activity, then the fragment's activity, then the application, so string lookups
	 * still work after the screen is gone. A detached fragment falls back to the application.
	 */
	private Context getContext() {
		Context context = (mActivity != null) ? mActivity : ((mFragment != null) ? mFragment.getActivity() : null);
		return (context != null) ? context : Application.getInstance();
	}

    private void onAnonymousResult() {
        if (mValidateClientListener != null) {
            mValidateClientListener.validationAnonymous();
        }
    }

	private void onConnectUserFetchComplete(User user) {
		if (mValidateClientListener != null) {
			mValidateClientListener.validationConnectFinished(user, null);
		}
	}

	/**
	 * The client is stored before the listener runs, so the listener already sees it in
	 * CredentialsManager; a null client clears the stored one.
	 */
	private void onSubscriberClientFetchComplete(Client client) {
		Exception exception = null;
		mCredentialsManager.setClient(client);
		if (mValidateClientListener != null) {
			mValidateClientListener.validationSubscriberFinished(client, exception);
		}
	}
	
	private void onSubscriberLoginError(Client client, Exception exception) {
		// The cause is always wrapped, so the listener sees the localised invalid-login message
		// whatever failed underneath.
		exception = new ApplicationException(getContext().getString(R.string.dialog_invalid_login_message), exception);
		if (mValidateClientListener != null) {
			mValidateClientListener.validationSubscriberFinished(client, exception);
		}
	}

	private void onConnectUserLoginError(User user, Exception exception) {
		// Only a null exception is replaced. A non-null cause, such as the raw VolleyError from
		// login or fetchClient, reaches the listener unchanged.
		if (null == exception)
			exception = new ApplicationException(getContext().getString(R.string.dialog_invalid_login_message), exception);
		if (mValidateClientListener != null) {
			mValidateClientListener.validationConnectFinished(user, exception);
		}
	}
	
	private void onTokenError(User user) {
		// A plain Exception with the network-error text. Every call here passes a null user.
		Exception exception = new Exception(getContext().getString(R.string.network_operation_error));
		if (mValidateClientListener != null) {
			mValidateClientListener.validationConnectFinished(user, exception);
		}
	}

    /**
     * An unexpired cached SDK token skips the login screen. Otherwise the SDK login starts with an
     * empty publish-permission list, using the activity if one was given and the fragment
     * otherwise, and its result comes back through onActivityResult.
     */
    public void loginWithFacebook() {
        AccessToken currentToken = AccessToken.getCurrentAccessToken();
        if (null != currentToken && !currentToken.isExpired()) {
            loginWithFacebookToken(currentToken.getToken());
        } else {
            if (mActivity != null) {
                LoginManager.getInstance().logInWithPublishPermissions(mActivity, new ArrayList<String>());
            } else {
                LoginManager.getInstance().logInWithPublishPermissions(mFragment, new ArrayList<String>());
            }
        }
    }

	protected void loginWithFacebookToken(final String facebookToken) {

        MBAuth.loginWithFacebook(facebookToken, new Response.Listener<Token>() {
            @Override
            public void onResponse(Token accessToken) {
                // The SDK session is logged out on both outcomes, so only the server session from
                // MBAuth remains.
                LoginManager.getInstance().logOut();
                fetchClient();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                LoginManager.getInstance().logOut();
                // A 401 means the Facebook account has no linked user. The listener gets the raw
                // token, the same argument signUpWithFacebookToken takes; any other failure clears
                // the session like a rejected login.
                if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    if (mValidateClientListener != null) {
                        mValidateClientListener.facebookLoginFinishedWithNotLinkedResult(facebookToken);
                    }
                } else {
                    Exception fmaException = new ApplicationException(error.getMessage(), error);
                    //User is not valid
                    mCredentialsManager.setClient(null);
                    MBAuth.setUser(null);
                    onConnectUserLoginError(null, fmaException);
                }
            }
        });
	}

	/**
	 * Without an MBAuth session this only reports validationAnonymous. With one, the loaded user
	 * replaces the subscriber client, which is cleared.
	 */
	public void fetchClient() {
        if (MBAuth.isLoggedIn()){
            MbDataService.getServiceInstance().loadUserService().getUserData(new Response.Listener<User>() {
                @Override
                public void onResponse(User user) {
                    MBAuth.setUser(user);
                    mCredentialsManager.setClient(null);
                    // The sync runs without waiting: its results are ignored and the listener is
                    // notified right after it is started.
                    MbDataService.getServiceInstance().loadUserService().syncUserData(new Response.Listener<Void>() {
                        @Override
                        public void onResponse(Void response) {

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });

                    onConnectUserFetchComplete(user);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    //User is not valid
                    mCredentialsManager.setClient(null);
                    MBAuth.setUser(null);
                    onConnectUserLoginError(null, error);
                }
            });
        } else {
            onAnonymousResult();
        }
	}

    public void fetchSubscriberClient() {
        this.fetchSubscriberClient(false);
    }
	
	/**
	 * Cancelling the previous request first means only the newest fetch delivers a result. Without
	 * a session the fetch is skipped and validationAnonymous is reported.
	 */
	public void fetchSubscriberClient(final boolean sendAddUser) {
		if (MBAuth.isLoggedIn()) {
			if (asyncGetClientsRequest != null) {
				asyncGetClientsRequest.cancel();
			}
			asyncGetClientsRequest = new AsyncGetClientsRequest(new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					asyncGetClientsRequest = null;
					// The client is cleared before the status is checked, so both error branches
					// leave no stored client.
					mCredentialsManager.setClient(null);
                    // An informational (1xx) status is treated as "no client" rather than an error
                    if (error.networkResponse != null && error.networkResponse.statusCode >= 100 && error.networkResponse.statusCode < 200){
                        onSubscriberClientFetchComplete(null);
                    } else {
                        Exception exception = new ApplicationException(
                                getContext().getString(R.string.server_data_error), error);

                        if (mValidateClientListener != null) {
                            mValidateClientListener.validationSubscriberFinished(null, exception);
                        }
                    }
				}
				
			}, new Response.Listener<GetClientsResponse>() {
				@Override
				public void onResponse(GetClientsResponse response) {
					asyncGetClientsRequest = null;
                    // The client may be null; it is stored and forwarded as is.
                    onSubscriberClientFetchComplete(response.getClient());
				}

			}, true, sendAddUser);
			asyncGetClientsRequest.execute();
		} else {
            onAnonymousResult();
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens here, so a Facebook login started before onCreate would have no
        // callback to deliver to.
        LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The host must forward its onActivityResult here, or the SDK login result never reaches
        // facebookCallback.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        // Cancelling on pause stops a late clients response from notifying a paused screen; the
        // next fetchSubscriberClient call starts a fresh request.
        if (asyncGetClientsRequest != null) {
            asyncGetClientsRequest.cancel();
            asyncGetClientsRequest = null;
        }
    }

    /**
     * An app token is fetched first, then an account is created from the Facebook token under the
     * stored site id. On success the same token is fed back into loginWithFacebookToken to sign
     * in.
     */
    public void signUpWithFacebookToken(final String facebookToken) {
        final MbDataService dataService = MbDataService.getServiceInstance();


        dataService.loadTokenService().getAccessToken(new Response.Listener<Token>() {
            @Override
            public void onResponse(Token token) {
                String providedId = mCredentialsManager.getGymCredentials().getSiteid();
                dataService.loadUserService().createUserViaThirdPartyProvider(providedId, token, "0", facebookToken, new Response.Listener<ThirdPartyProviderSignUpModel>() {
                    @Override
                    public void onResponse(ThirdPartyProviderSignUpModel response) {
                        loginWithFacebookToken(facebookToken);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An HTTP 409 is reported as an already-linked account through
                        // facebookSignUpFinishedWithError. Every other failure, including a token
                        // failure, becomes the generic invalid-login error.
                        if (error.networkResponse != null && error.networkResponse.statusCode == HttpURLConnection.HTTP_CONFLICT) {
                            onSignupWithFacebookFailedWithExistingAccount(error);
                        } else {
                            onSubscriberLoginError(null, error);
                        }
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onSubscriberLoginError(null, error);
            }
        });
    }

    private void onSignupWithFacebookFailedWithExistingAccount(Exception e) {
        // The SDK session is logged out so the next loginWithFacebook shows the login screen again
        // instead of reusing the conflicting token.
        LoginManager.getInstance().logOut();
        Exception exception = new ApplicationException(getContext().getString(R.string.account_create_from_facebook_signup_already_linked), e);
        if (mValidateClientListener != null) {
            mValidateClientListener.facebookSignUpFinishedWithError(exception);
        }

    }


    /**
     * Without an MBAuth user nothing is sent and neither listener callback runs. On success the
     * current username is reported as the address the link went to.
     */
    public void resendActivationLink(final ClientActivationLinkListener mClientActivationLinkListener) {
        final String subscriberId = mCredentialsManager.getGymCredentials().getSiteid();
        if (MBAuth.getUser() != null){
            MbDataService.getServiceInstance().loadUserService().resendUserVerificationEmail(subscriberId, new Response.Listener<Void>() {
                @Override
                public void onResponse(Void response) {
                    String email = MBAuth.getUser().getUsername();
                    if (mClientActivationLinkListener != null) {
                        mClientActivationLinkListener.activationLinkSent(email);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Exception exception = new ApplicationException(error.getMessage());
                    if (mClientActivationLinkListener != null) {
                        mClientActivationLinkListener.activationLinkFinishedWithError(exception);
                    }
                }
            });
        }
    }

    /**
     * Reports the result of resendActivationLink; the error carries only the Volley error's
     * message, not the error as a cause.
     */
    public interface ClientActivationLinkListener{
        void activationLinkSent(String email);
        void activationLinkFinishedWithError(Exception e);
    }
}
