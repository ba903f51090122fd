package com.weldaza.fma.server.api.json.perkville;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.PKVBaseResponse;
import com.weldaza.fma.model.PKVErrorCode;
import com.weldaza.fma.server.api.json.FmaRequest;
import com.weldaza.fma.util.JsonUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A call to the Perkville API (ApplicationConstants.PKV_API_URI), signed in with the gym's
 * Perkville username and password (HTTP basic authentication). POST calls send a JSON object.
 *
 * @param <T> the parsed reply
 */
public abstract class PerkvilleRequest<T> extends FmaRequest<T> {

	private static final String STATUS_JSON_FIELD = "status";
	private static final String ERRORS_JSON_FIELD = "errors";
	private static final String CODE_JSON_FIELD = "code";
	private static final String MESSAGE_JSON_FIELD = "message";

	private final String username;
	private final String password;
	private final JSONObject body;

	/**
	 * @param path  the path under the Perkville API, e.g. "businesses/12/perks/"
	 * @param email sent as the "email" query parameter when not null
	 * @param body  the JSON object a POST sends, null for a GET
	 */
	protected PerkvilleRequest(int method, String path, String email, JSONObject body, String username, String password,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		// The URL has to be complete before the super call, so buildUrl is static.
		super(method, buildUrl(path, email), listener, errorListener);
		this.username = username;
		this.password = password;
		this.body = body;
	}

	protected static String businessPath(String businessId, String resource) {
		// For example, ("12", "vouchers") gives "businesses/12/vouchers/". The path has no leading
		// '/', so it is simply appended to PKV_API_URI.
		return "businesses/" + businessId + "/" + resource + "/";
	}

	private static String buildUrl(String path, String email) {
		String url = ApplicationConstants.PKV_API_URI + path;
		if (email != null) {
			try {
				url += "?email=" + URLEncoder.encode(email, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				// Every JVM supports UTF-8, so this branch is not expected to run.
				throw new IllegalStateException(e);
			}
		}
		return url;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("Accept", "application/json");
		// A null username sends no Authorization header at all.
		if (username != null) {
			String credentials = username + ":" + password;
			// NO_WRAP keeps the encoding on one line. The default flags add a trailing newline,
			// which would end up inside the header value.
			headers.put("Authorization", "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP));
		}
		return headers;
	}

	@Override
	public String getBodyContentType() {
		return "application/json; charset=utf-8";
	}

	@Override
	public byte[] getBody() throws AuthFailureError {
		// A null body, as on a GET, sends no request body.
		if (body == null) {
			return null;
		}
		try {
			// The bytes are UTF-8 to match the charset declared in getBodyContentType.
			return body.toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Reads the "status" and "errors" of a reply into the response.
	 */
	protected static void fillStatus(JSONObject json, PKVBaseResponse response) {
		response.setStatus(JsonUtil.optStringOrNull(json, STATUS_JSON_FIELD));
		// The error list is always set, and is empty when "errors" is missing. Entries that are
		// not objects are skipped.
		List<PKVErrorCode> errors = new ArrayList<PKVErrorCode>();
		JSONArray jsonErrors = json.optJSONArray(ERRORS_JSON_FIELD);
		if (jsonErrors != null) {
			for (int i = 0; i < jsonErrors.length(); i++) {
				JSONObject jsonError = jsonErrors.optJSONObject(i);
				if (jsonError != null) {
					PKVErrorCode error = new PKVErrorCode();
					error.setCode(JsonUtil.optStringOrNull(jsonError, CODE_JSON_FIELD));
					error.setMessage(JsonUtil.optStringOrNull(jsonError, MESSAGE_JSON_FIELD));
					errors.add(error);
				}
			}
		}
		response.setErrors(errors);
	}
}
