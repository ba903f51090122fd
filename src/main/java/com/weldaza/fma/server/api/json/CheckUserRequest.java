package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.exception.ApplicationException;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;
import com.weldaza.fma.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * API call to checks if the given user is associated with the account.  It returns true if the 
 * account is enabled for the given user, and false if no match was found or permission was 
 * denied.
 */
public class CheckUserRequest extends FmaRequest<Boolean>  {

	private static final String ENABLED_JSON_FIELD = "enabled";
	
	public CheckUserRequest(String clientId, int versionCode, Response.Listener<Boolean> listener, Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(clientId, versionCode), listener, errorListener);
	}
	
	private static String createUrl(String clientId, int versionCode) {
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeCheckUserUri(clientId,versionCode));
    }


	@Override
	protected Boolean parseResponse(String response) throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);
		try {
			JsonUtil.throwExceptionIfError(jsonRoot);
		} catch (ApplicationException e) {
			// A server error becomes a parse error, so callers get the error listener, not a false
			// result.
			throw new JSONException("Invalid JSON");
		}
		
		boolean enabled = false;
		
		// A missing or JSON null "enabled" field leaves the result false instead of failing the
		// parse.
		if (!jsonRoot.isNull(ENABLED_JSON_FIELD)) {
			enabled = JsonUtil.optBoolean(jsonRoot, ENABLED_JSON_FIELD, false);
		}
		
		return enabled;
	}

}
