package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.weldaza.fma.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to mark a message as read
 */
public class GcmReadMessageRequest extends FmaRequest<Boolean> {
	
	/**
	 * clientId is not used in the URL; only the message id is sent.
	 */
	public GcmReadMessageRequest(String clientId, String gcmId, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gcmId), listener, errorListener);
	}

	
	/**
	 * Creates the url for the message with the given id
	 * @param gcmId the message id
	 * @return the api url
	 */
	private static String createUrl(String gcmId) {
		Map<String,String> params = new HashMap<String, String>();
		params.put("message_id", gcmId);
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeGCMReadMessageUri(),params);
	}
	
	@Override
	protected Boolean parseResponse(String response) throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		
		// The reply has no error check, and the result depends only on the "success" field.
		return JsonUtil.optBoolean(jsonRoot, "success");
	}
}
