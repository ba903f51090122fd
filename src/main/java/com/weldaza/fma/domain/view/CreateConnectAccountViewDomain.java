/*
 * Backs a create-or-connect account screen: it checks whether a username already exists, loads the
 * country list with a preselected entry, validates an email, maps Gender values to API strings and
 * display labels, and runs account creation. Each network call first fetches an access token from
 * MbDataService and reports back only through the listener, whose callbacks are skipped when it is
 * null. Account creation is a chain: token, createUser, MBAuth.login, store the token,
 * getUserData, store the user, start syncUserData, then report finished. Any failing step ends the
 * chain with createConnectAccountRequestFinishedWithErrors.
 */
package com.weldaza.fma.domain.view;

import android.content.Context;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.model.views.CreateAccountFieldInfo;
import com.weldaza.fma.model.views.createaccount.ValidateTextEmail;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.Gender;
import com.galrelor.domain.Token;
import com.galrelor.domain.User;
import com.galrelor.domain.WorldRegionCountry;

import java.util.Locale;

public class CreateConnectAccountViewDomain extends ViewDomain {

	/**
	 * Receives every result of this class; errors from the existence check and from account
	 * creation share createConnectAccountRequestFinishedWithErrors, while country failures have
	 * their own callback.
	 */
	public interface CreateConnectAccountViewDomainListener {

		public void userExists(User user);

		public void userDoesNotExists();

		public void countriesRetrieved(WorldRegionCountry[] items, int positionCurrent);

		public void countriesRetrievedWithError(Exception ex);

		public void createConnectAccountRequestFinished();

		public void createConnectAccountRequestFinishedWithErrors(Exception ex);

	}

	public enum CreateConnectFragmentState {
		EMAIL_CHECK, CREATE_ACCOUNT
	}

	private CreateConnectAccountViewDomainListener listener;
	/**
	 * Only stored and returned here, so the caller decides which step the screen shows.
	 */
	private CreateConnectFragmentState state;
	/**
	 * Created lazily by validateEmail and reused on later calls, together with emailFieldInfo.
	 */
	private ValidateTextEmail emailValidator;
	private CreateAccountFieldInfo emailFieldInfo;

	public CreateConnectAccountViewDomain(CreateConnectAccountViewDomainListener listener) {
		super();
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	public void cancelRequests() {

	}

	/**
	 * Asks the user service whether the username exists, once an access token is available; a user
	 * in the response means it exists, a 404 means it does not, and any other failure goes to the
	 * error callback. If the token comes back null, no lookup is made and no callback fires.
	 */
	public void doesClientExists(final String username) {

		MbDataService api = MbDataService.getServiceInstance();

		final Response.Listener<User> successListener = new Response.Listener<User>() {

			@Override
			public void onResponse(User user) {

				if (listener != null) {
					listener.userExists(user);
				}

			}
		};

		final Response.ErrorListener errorListener = new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {

				// Only a real HTTP 404 counts as "no such user"; an error without a
				// networkResponse, such as a failed connection, is reported as an error instead.
				if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 404) {

					if (listener != null) {
						listener.userDoesNotExists();
					}

				} else {
					if (listener != null) {
						listener.createConnectAccountRequestFinishedWithErrors(error);
					}
				}

			}
		};

		// The user lookup needs a token, so it is started from inside the token callback.
		api.loadTokenService().getAccessToken(new Response.Listener<Token>() {
			@Override
			public void onResponse(Token token) {

				if (token != null) {
					api.loadUserService().doesUserExist(username, token, successListener, errorListener);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.createConnectAccountRequestFinishedWithErrors(error);
				}
			}
		});
	}

	/*
	 * Return the gender API string at the given position
	 */
	public String getGenderAPIStringAtPosition(int position) {
		// Indexes the array from getGenderValuesList, so position 0 gives the API string of the
		// first Gender constant; a position outside the enum's size throws
		// ArrayIndexOutOfBoundsException.
		return (getGenderValuesList())[position];
	}

	/*
	 * Return a String array of possible gender API strings
	 */
	public String[] getGenderValuesList() {

		// Built in Gender.values() order, the same order getGenderList uses, so a position chosen
		// from the display list maps to the matching API string.
		Gender[] genderValues = Gender.values();
		String[] values = new String[genderValues.length];

		for (int i = 0; i < genderValues.length; i++) {
			Gender gen = genderValues[i];
			values[i] = gen.getApiString();
		}

		return values;
	}

	/*
	 * Return a String array of the localized gender display names.
	 */
	public String[] getGenderList(Context ctx) {
		Gender[] genderValues = Gender.values();
		String[] values = new String[genderValues.length];

		for (int i = 0; i < genderValues.length; i++) {
			Gender gen = genderValues[i];
			values[i] = ctx.getString(gen.getDisplayResource());
		}

		return values;
	}

	/**
	 * Puts the email into the shared field-info object and lets the validator judge it; the result
	 * depends only on ValidateTextEmail.
	 */
	public boolean validateEmail(String email) {

		boolean isValid = false;

		if (emailValidator == null) {
			emailValidator = new ValidateTextEmail();
		}

		if (emailFieldInfo == null) {
			emailFieldInfo = new CreateAccountFieldInfo();
		}

		emailFieldInfo.setValue(email);

		isValid = emailValidator.validate(emailFieldInfo);

		return isValid;
	}

	public CreateConnectFragmentState getState() {
		return state;
	}

	public void setState(CreateConnectFragmentState state) {
		this.state = state;
	}

	/**
	 * Loads the country list and finds where the device's country sits in it, so the picker can
	 * open on that entry.
	 */
	public void retrieveCountries() {

		MbDataService api = MbDataService.getServiceInstance();

		Response.Listener<WorldRegionCountry[]> successListener = new Response.Listener<WorldRegionCountry[]>() {

			@Override
			public void onResponse(WorldRegionCountry[] countries) {

				if (listener != null) {

					int curCountryIndex = 0;
					// Example: a locale country of "FR" and a list with codes US, FR, DE gives
					// index 1; an empty code or a code missing from the list leaves index 0.
					String currentCountryCode = Locale.getDefault().getCountry();
					if (!"".equals(currentCountryCode)) {
						boolean countryFound = false;
						for (WorldRegionCountry worldRegionCountry : countries) {
							if (currentCountryCode.equals(worldRegionCountry.getCode())) {
								countryFound = true;
								break;
							}
							// Incremented only after a mismatch, so after the break it equals the
							// position of the matching country.
							curCountryIndex++;
						}
						if (!countryFound) {
							curCountryIndex = 0;
						}
					}

					listener.countriesRetrieved(countries, curCountryIndex);
				}

			}
		};

		Response.ErrorListener errorListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.countriesRetrievedWithError(error);
				}
			}
		};

		api.loadUserService().getCountryList(successListener, errorListener);

	}

	/**
	 * Creates the account and then signs the new user in with the same email and password,
	 * reporting finished only after the user data has been loaded and stored.
	 */
	public void createAccount(final String siteId, final String firstName, final String lastName, final String email,
			final String password, final String gender, final String country) {

		// Fields this screen does not collect are passed as null, and the id as 0.
		final User user = new User(0, email, password, firstName, lastName, null, null, null, null, gender,
				null, null, country, false, false, null);

		user.setPassword(password);

		final MbDataService api = MbDataService.getServiceInstance();
		api.loadTokenService().getAccessToken(new Response.Listener<Token>() {
			@Override
			public void onResponse(Token token) {

				if (token != null) {

					api.loadUserService().createUser(siteId, user, token, new Response.Listener<Integer>() {
						@Override
						public void onResponse(Integer clientId) {

							MBAuth.login(email, password, new Response.Listener<Token>() {
								@Override
								public void onResponse(Token token) {
									// The login token and then the loaded user are kept in MBAuth
									// for the rest of the app.
									MBAuth.setToken(token);
									api.loadUserService().getUserData(new Response.Listener<User>() {
										@Override
										public void onResponse(User user) {
											MBAuth.setUser(user);
											// Sync is started and its result is ignored; the
											// listener is told the request finished without
											// waiting for it.
											api.loadUserService().syncUserData(
													new Response.Listener<Void>() {
														@Override public void onResponse(Void result) { }
													},
													new Response.ErrorListener() {
														@Override public void onErrorResponse(VolleyError volleyError) { }
													});
												if (listener != null) {
													listener.createConnectAccountRequestFinished();
												}
										}
									}, new Response.ErrorListener() {
										@Override
										public void onErrorResponse(VolleyError volleyError) {
											if (listener != null) {
												listener.createConnectAccountRequestFinishedWithErrors(volleyError);
											}
										}
									});
								}
							}, new Response.ErrorListener() {
								@Override
								public void onErrorResponse(VolleyError error) {
									if (listener != null) {
										listener.createConnectAccountRequestFinishedWithErrors(error);
									}
								}
							});
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							if (listener != null) {
								listener.createConnectAccountRequestFinishedWithErrors(error);
							}
						}
					});
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if (listener != null) {
					listener.createConnectAccountRequestFinishedWithErrors(error);
				}
			}
		});

	}
}
