package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.server.api.json.factories.GetAndroidMessagesFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to get all gcm mesages
 */
public class GetAndroidMessagesRequest extends FmaRequest<GetAndroidMessagesResponse> {
	
	/**
	 * page is passed straight to the URI builder with no range check here.
	 */
	public GetAndroidMessagesRequest(String gymId, String gcmId, int page, 
			Response.Listener<GetAndroidMessagesResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gymId, gcmId, page), listener, errorListener);
	}

	
	
	/**
	 * Creates the url to get the messages for this device
	 * @param gymId the gym id
	 * @param gcmId the gcm api id
	 * @param page the page to get
	 * @return the api url
	 */
	private static String createUrl(String gymId, String gcmId, int page) {
		// Parameters are built into the path by UriBuilder, not sent as a query map.
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeGCMGetMessagesUri(gymId,gcmId,page));
	}
	
	@Override
	protected GetAndroidMessagesResponse parseResponse(String response)
			throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		
		// No error check runs first, so an error reply is handed to the factory as it is.
		return GetAndroidMessagesFactory.getFactory().create(jsonRoot);
	}

}
