/*
 * Sends a POST to businesses/<businessId>/connections/ with a JSON body holding the client's
 * e-mail, names and location. The e-mail goes in the body here, not in the query as in the GET
 * calls. Only the reply's status and errors are kept.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVAddClientResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connects an e-mail address to the Perkville business (subscribes the client).
 */
public class PerkvilleAddClientRequest extends PerkvilleRequest<PKVAddClientResponse> {

	public PerkvilleAddClientRequest(String email, String firstName, String lastName, String locationId,
			String businessId, String username, String password, Response.Listener<PKVAddClientResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, businessPath(businessId, "connections"), null,
				body(email, firstName, lastName, locationId), username, password, listener, errorListener);
	}

	/**
	 * With literal keys and string values, put has no case that throws, so a JSONException is
	 * rethrown unchecked; a null argument removes its key from the body instead of sending null.
	 */
	private static JSONObject body(String email, String firstName, String lastName, String locationId) {
		try {
			return new JSONObject()
					.put("email", email)
					.put("first_name", firstName)
					.put("last_name", lastName)
					.put("location_id", locationId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected PKVAddClientResponse parseResponse(String response) throws JSONException {
		PKVAddClientResponse addClientResponse = new PKVAddClientResponse();
		fillStatus(new JSONObject(response), addClientResponse);
		return addClientResponse;
	}
}
