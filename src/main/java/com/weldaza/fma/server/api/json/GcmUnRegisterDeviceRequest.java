package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.weldaza.fma.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to unregister a device with the given gcmId from receiving push messages
 */
public class GcmUnRegisterDeviceRequest extends FmaRequest<Boolean> {
	
	public GcmUnRegisterDeviceRequest(String gymId, String gcmId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gymId, gcmId), listener, errorListener);
	}

	
	/**
	 * Creates the url to unregister this device from push messages
	 * @param gymId the gym id
	 * @param gcmId the gcm api id
	 * @return the api url
	 */
	private static String createUrl(String gymId, String gcmId) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("gym_id", gymId);
		params.put("device_id", gcmId);
		// Keys match the register call apart from "clientidmbo", which unregister does not send.
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeGCMUnRegisterDeviceUri(),params);
	}
	
	@Override
	protected Boolean parseResponse(String response) throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		
		// The outcome comes only from the "success" field, with no error check before it.
		return JsonUtil.optBoolean(jsonRoot, "success");
	}
}
