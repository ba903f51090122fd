/*
 * Loads information about the current location and stores it in a CredentialsManager, reporting
 * the outcome through a listener. fetchEngageStudioInformation makes one gym-info request and
 * reports success directly. fetchLocationInfoFromCoreSoftware starts four requests, for settings,
 * tabs, client alerts and locations, that share one CountDownLatch and one requestException: each
 * callback stores its data or adds to the exception chain, then counts down. waitForOtherThreads
 * waits on that latch in a background thread and posts the single result to the Handler's thread.
 * onPause cancels whichever requests exist.
 */
package com.weldaza.fma.domain.view;

import android.os.Handler;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.ClientAlert;
import com.weldaza.fma.model.GetClientModeTabResponse;
import com.weldaza.fma.model.GetLocationMBOSettingsResponse;
import com.weldaza.fma.model.GetLocationsResponse;
import com.weldaza.fma.model.GetStudioBillingInfoRequiredResponse;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.Location;
import com.weldaza.fma.server.api.json.GetGymInfoRequest;
import com.weldaza.fma.server.api.xml.AsyncGetClientModeTabRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationMBOSettingsSQLRequest;
import com.weldaza.fma.server.api.xml.AsyncGetLocationsRequest;
import com.weldaza.fma.server.api.xml.AsyncGetStudioBillingInfoRequiredRequest;

import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

import timber.log.Timber;

public class LocationInfoViewDomain extends ViewDomain {
	
	/**
	 * The engage path and the core-software path each have their own success callback and share
	 * one error callback.
	 */
	public interface LocationInfoViewDomainListener {
		
		public void locationEngageInfoRequestFinished(CredentialsManager credentialsManager);
		public void locationMBOInfoRequestFinished(CredentialsManager credentialsManager);
		public void locationInfoRequestFinishedWithErrors(Exception ex);
		
	}
	
	private LocationInfoViewDomainListener listener;
	/**
	 * Receives the locations, settings, tabs and client alerts from the core-software requests and
	 * is passed back to the listener on success.
	 */
	private CredentialsManager credentialsManager;
	
	private AsyncGetLocationsRequest mAsyncGetLocationsRequest;
	private AsyncGetLocationMBOSettingsSQLRequest asyncGetLocationMBOSettingsSQLRequest;
	private AsyncGetClientModeTabRequest asyncGetClientModeTabRequest;
	private AsyncGetStudioBillingInfoRequiredRequest asyncGetStudioBillingInfoRequiredRequest;

	/**
	 * Created with the thread that constructs this object, so that thread needs a Looper; the
	 * results of waitForOtherThreads are delivered on it.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Shared by the pending requests and the waiting thread; each fetch replaces it with a new
	 * latch.
	 */
	private CountDownLatch countdown;
	/**
	 * Null means success when the result is reported; each failure wraps the previous value, so
	 * several failures form one chain.
	 */
	private Exception requestException;
	private GetGymInfoRequest getGymInfoRequest;
	
	public LocationInfoViewDomain(CredentialsManager credentialsManager, LocationInfoViewDomainListener listener) {
		super();
		this.credentialsManager = credentialsManager;
		this.listener = listener;
	}
	
	@Override
	public void onPause() {

		if (getGymInfoRequest != null) {
			getGymInfoRequest.cancel();
		}
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}
		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}
		if (asyncGetStudioBillingInfoRequiredRequest != null) {
			asyncGetStudioBillingInfoRequiredRequest.cancel();
		}
		if (mAsyncGetLocationsRequest != null) {
			mAsyncGetLocationsRequest.cancel();
		}
		
	}

	
	
	public void fetchEngageStudioInformation(String gymId) {
		fetchEngageStudioInformation(gymId, listener);
	}
	
	/**
	 * Reports success on the thread that calls onResponse, while failures go through
	 * waitForOtherThreads and arrive on the Handler's thread.
	 */
	public void fetchEngageStudioInformation(String gymId, final LocationInfoViewDomainListener listener) {

		Timber.d("Requesting Info for: " + gymId);

		requestException = null;
		
		if (getGymInfoRequest != null) {
			getGymInfoRequest.cancel();
		}

		getGymInfoRequest = new GetGymInfoRequest(gymId, credentialsManager, 
		new Response.Listener<GymInfo>() {
			@Override
			public void onResponse(GymInfo info) {

				// A response counts as valid only when it has a contact and that contact has a
				// site id; anything else is reported as an ApplicationException.
				final boolean isValidResponse = (info.getContact() == null || info.getContact().getSiteid() == null) ? false : true;

				if (isValidResponse) {
					if (listener != null) {
						listener.locationEngageInfoRequestFinished(credentialsManager);
					}
				} else {
					requestException = new ApplicationException();
					// A latch with count 0 makes await return at once, so waitForOtherThreads only
					// moves the error report onto the Handler's thread.
					countdown = new CountDownLatch(0);
					waitForOtherThreads(listener);
				}
			}
		},
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				requestException = error;
				countdown = new CountDownLatch(0);
				waitForOtherThreads(listener);
			}
		});
		
		getGymInfoRequest.execute();
		
	}

	public void fetchLocationInfoFromCoreSoftware() {
		fetchLocationInfoFromCoreSoftware(listener);
	}
	
	/**
	 * Clears any earlier error, arms a latch for the four requests, starts them and then waits for
	 * all four before reporting once.
	 */
	public void fetchLocationInfoFromCoreSoftware(final LocationInfoViewDomainListener listener) {

		requestException = null;

		// One count per request started below.
		countdown = new CountDownLatch(4);

		// The latch is created before these start, so every callback counts down the latch for
		// this run.
		getSettingsFromMBO();
		getMBOTabs();
		getMBOSiteClientAlerts();
		getLocations();
		waitForOtherThreads(listener);
	}

	/*
	 * Fetch all the locations for the site.
	 */
	private void getLocations() {

		if (mAsyncGetLocationsRequest != null) {
			mAsyncGetLocationsRequest.cancel();
		}

		mAsyncGetLocationsRequest = new AsyncGetLocationsRequest(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// The new exception takes the previous one as its cause; for example, if the
				// locations and tabs requests both fail, the listener gets the later failure with
				// the earlier one as its cause.
				requestException = new ApplicationException(error.getMessage(), requestException);
				countdown.countDown();
			}
		}, new Response.Listener<GetLocationsResponse>() {

			@Override
			public void onResponse(GetLocationsResponse response) {

				// A null list from the response is stored as an empty list, so the manager always
				// receives a list here.
				ArrayList<Location> locations = new ArrayList<Location>();

				// Have to do this because the getLocations is not of type
				// ArrayList<Location>, only List<location>
				if (response.getLocations() != null) {
					locations.addAll(response.getLocations());
				}

				// Save the locations in the credentials manager
				credentialsManager.setLocations(locations);
				countdown.countDown();
			}
		});
		mAsyncGetLocationsRequest.execute();
	}

	private void getSettingsFromMBO() {
		if (asyncGetLocationMBOSettingsSQLRequest != null) {
			asyncGetLocationMBOSettingsSQLRequest.cancel();
		}
		asyncGetLocationMBOSettingsSQLRequest = new AsyncGetLocationMBOSettingsSQLRequest(
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						requestException = new ApplicationException(error.getMessage(), requestException);
						countdown.countDown();
					}
				}, new Response.Listener<GetLocationMBOSettingsResponse>() {

					@Override
					public void onResponse(GetLocationMBOSettingsResponse response) {
						// Stored as the response returns it, with no null check, unlike locations
						// and alerts.
						credentialsManager.setMBOSettings(response.getLocationSettings());
						countdown.countDown();
					}
				});
		asyncGetLocationMBOSettingsSQLRequest.execute();

	}

	private void getMBOTabs() {
		if (asyncGetClientModeTabRequest != null) {
			asyncGetClientModeTabRequest.cancel();
		}
		asyncGetClientModeTabRequest = new AsyncGetClientModeTabRequest(new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				requestException = new ApplicationException(error.getMessage(), requestException);
				countdown.countDown();
			}
		}, new Response.Listener<GetClientModeTabResponse>() {

			@Override
			public void onResponse(GetClientModeTabResponse response) {
				credentialsManager.setScheduleTabs(response.getMboTabs());
				countdown.countDown();
			}
		});
		asyncGetClientModeTabRequest.execute();
	}

	private void getMBOSiteClientAlerts() {
		if (asyncGetStudioBillingInfoRequiredRequest != null) {
			asyncGetStudioBillingInfoRequiredRequest.cancel();
		}
		asyncGetStudioBillingInfoRequiredRequest = new AsyncGetStudioBillingInfoRequiredRequest(
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						requestException = new ApplicationException(error.getMessage(), requestException);
						countdown.countDown();
					}
				}, new Response.Listener<GetStudioBillingInfoRequiredResponse>() {

					@Override
					public void onResponse(GetStudioBillingInfoRequiredResponse response) {

						// A null alert list is stored as an empty list.
						ArrayList<ClientAlert> clientAlerts = new ArrayList<ClientAlert>();

						if (response.getClientAlerts() != null) {
							clientAlerts.addAll(response.getClientAlerts());
						}

						credentialsManager.setClientAlerts(clientAlerts);
						countdown.countDown();
					}
				});
		asyncGetStudioBillingInfoRequiredRequest.execute();
	}

	/*
	 * Waits off the main thread for the pending requests, then reports the result on the handler's thread.
	 */
	private void waitForOtherThreads(final LocationInfoViewDomainListener listener) {
		// await blocks, so the waiting runs on its own thread and leaves the caller's thread free.
		final Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					countdown.await();
				} catch (InterruptedException e) {
					// An interrupted wait is recorded as an error, so the listener takes the error
					// path.
					requestException = new ApplicationException(e.getMessage(), requestException);
				}
				mHandler.post(new Runnable() {

					@Override
					public void run() {
						if (listener != null) {
							// One failing request among the four is enough to report an error;
							// locationMBOInfoRequestFinished is called only when none failed.
							if (requestException != null) {
								listener.locationInfoRequestFinishedWithErrors(requestException);
							} else {
								listener.locationMBOInfoRequestFinished(credentialsManager);
							}
						}						
					}
				});
			}
		});
		t.start();
	}
	
}
