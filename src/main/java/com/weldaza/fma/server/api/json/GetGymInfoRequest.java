/*
 * Fetches one gym's details by id, builds a GymInfo from the JSON object reply, stamps it with the
 * requested id and stores it in the credentials manager before returning it.
 */
package com.weldaza.fma.server.api.json;

import com.android.volley.Response;
import com.weldaza.fma.accounts.CredentialsManager;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.server.api.json.factories.GymInfoFactory;
import com.weldaza.fma.server.api.json.helpers.UriBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class GetGymInfoRequest extends FmaRequest<GymInfo> {
	private CredentialsManager credentialsManager;
	private String gymId;

	public GetGymInfoRequest(String gymId, CredentialsManager credentialsManager, Response.Listener<GymInfo> listener,
			Response.ErrorListener errorListener) {
		super(Method.GET, createUrl(gymId), listener, errorListener);
		this.credentialsManager = credentialsManager;
		this.gymId = gymId;
	}

	private static String createUrl(String gymId) {
		return FmaRequest.buildFullUri(UriBuilder.buildRelativeGymUri(gymId));
	}

	@Override
	protected GymInfo parseResponse(String response) throws JSONException {
		JSONObject jsonRoot = new JSONObject(response);

		GymInfo gymInfo = GymInfoFactory.getFactory().create(jsonRoot);
		// The id comes from the constructor, so the stored info always carries the id that was
		// asked for.
		gymInfo.setGymId(gymId);
		// Storing happens while parsing, so it still takes place when the listener is null.
		credentialsManager.setGymInfo(gymInfo);

		return gymInfo;
	}
}
