package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.weldaza.fma.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to register a device with the given gcmId to receive push messages
 */
public class GcmRegisterDeviceRequest extends FmaRequest<Boolean> {
	
	/**
	 * Parameter order differs from GcmUnRegisterDeviceRequest; gymId comes before clientId here.
	 */
	public GcmRegisterDeviceRequest(String gymId, String clientId, String gcmId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gymId, clientId, gcmId), listener, errorListener);
	}

	
	/**
	 * Creates the url to register this device for push messages
	 * @param gymId the gym id
	 * @param clientId the client id
	 * @param gcmId the gcm api id
	 * @return the api url
	 */
	private static String createUrl(String gymId, String clientId, String gcmId) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("gym_id", gymId);
		params.put("clientidmbo", clientId);
		// Each value goes through URLEncoder in getGetUrl, so a null id here is not guarded.
		params.put("device_id", gcmId);
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeGCMRegisterDeviceUri(),params);
	}
	
	@Override
	protected Boolean parseResponse(String response) throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		
		// Only "success" is read; other fields in the reply are ignored.
		return JsonUtil.optBoolean(jsonRoot, "success");
	}
}
