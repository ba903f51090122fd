/*
 * Fetches the gyms linked to a client with a GET request and turns the JSON array reply into an
 * InitResponse whose status tells whether there are no gyms, exactly one, or many. The base
 * request builds the full URL from the relative path, decodes the body with the response charset
 * and hands the text to parseResponse.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.model.Gym;
import com.weldaza.fma.model.InitResponse;
import com.weldaza.fma.server.api.json.factories.GymFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.weldaza.fma.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import timber.log.Timber;

/**
 * API call to get all gyms
 */
public class AllGymsRequest extends FmaRequest<InitResponse> {

	public AllGymsRequest(String clientId, Response.Listener<InitResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(clientId), listener, errorListener);
	}
	
	private static String createUrl(String clientId) {
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeAllGymUri(clientId));
    }
	
	/**
	 * Tries to get all the gyms the user is connected to.   
	 * 
	 * The returned object will have one of the following states:
	 *	NO_GYMS_AVAILABLE
	 *	HAS_EXACTLY_A_GYM
	 *	HAS_MANY_GYMS
	 */
	@Override
	protected InitResponse parseResponse(String response) throws JSONException {
		InitResponse.Status status;
		
		JSONArray jsonRoot = new JSONArray(response);
		try {
			// An error reported in the array is rethrown as JSONException, so the base class turns
			// it into a Volley ParseError for the error listener.
			JsonUtil.throwExceptionIfError(jsonRoot);
		} catch(ApplicationException ae) {
			Timber.e("Got unexpected server response");
			throw new JSONException("Invalid JSON");
		}
		
		InitResponse initResponse = new InitResponse();
		List<Gym> gyms = GymFactory.getFactory().createList(jsonRoot);
		
		// A null or empty list leaves the gym list unset on the result; for example, two gyms set
		// it and give HAS_MANY_GYMS.
		if (gyms == null || gyms.isEmpty()) {
			status = InitResponse.Status.NO_GYMS_AVAILABLE;
		} else {
			initResponse.setGyms((ArrayList<Gym>) gyms);
			if (gyms.size() == 1) {
				status = InitResponse.Status.HAS_EXACTLY_A_GYM;
			} else {
				status = InitResponse.Status.HAS_MANY_GYMS;
			}
		}
		initResponse.setStatus(status);
		
		Timber.d("init status ="+status);
		
		return initResponse;
	}
}
