package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.model.Promo;
import com.weldaza.fma.server.api.json.factories.PromoFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to get the promos for the given gym
 */
public class GetPromosRequest extends FmaRequest<List<Promo>> {
	
	/**
	 * promoGroupId is a long so the full id reaches the URI builder.
	 */
	public GetPromosRequest(String gymId, long promoGroupId,  Response.Listener<List<Promo>> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gymId, promoGroupId), listener, errorListener);
	}

	
	/**
	 * Creates the url to get the promos for the given gym
	 * @param gymId the gym id
	 * @param promoGroupId the promo group id
	 * @return the api url
	 */
	private static String createUrl(String gymId, long promoGroupId) {
		// Both ids go into the relative path built by UriBuilder.
		return FmaRequest.buildFullUri(UriBuilder.buildRelativePromosUri(gymId,promoGroupId));
	}
	
	@Override
	protected List<Promo> parseResponse(String response)
			throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		
		// The factory gets the whole root object, with no error check first, so the list is taken
		// from inside it.
		return PromoFactory.getFactory().createList(jsonRoot);
	}

}
