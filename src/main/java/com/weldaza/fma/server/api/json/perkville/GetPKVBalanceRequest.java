/*
 * Sends a GET to businesses/<businessId>/connections/ with the e-mail as the email query
 * parameter, and parses the reply into a GetBalanceResponse. fillStatus from PerkvilleRequest
 * fills the status and errors first. The entity is set only when the reply has a "connection"
 * object, so a reply without one leaves the entity unset.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.GetBalanceResponse;
import com.weldaza.fma.model.PKVEntity;
import com.weldaza.fma.util.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the Perkville account (connection) of an e-mail address with the business: whether it is
 * active and its point balance.
 */
public class GetPKVBalanceRequest extends PerkvilleRequest<GetBalanceResponse> {

	public GetPKVBalanceRequest(String businessId, String email, String username, String password,
			Response.Listener<GetBalanceResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, businessPath(businessId, "connections"), email, null, username, password, listener,
				errorListener);
	}

	@Override
	protected GetBalanceResponse parseResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		GetBalanceResponse balanceResponse = new GetBalanceResponse();
		fillStatus(json, balanceResponse);

		JSONObject connection = json.optJSONObject("connection");
		if (connection != null) {
			PKVEntity entity = new PKVEntity();
			entity.setActive(JsonUtil.optBoolean(connection, "active"));
			// optInt gives 0 when "balance" is missing or not a number, so a missing balance shows
			// as zero points.
			entity.setBalance(connection.optInt("balance"));
			entity.setFirstName(JsonUtil.optStringOrNull(connection, "first_name"));
			entity.setLastName(JsonUtil.optStringOrNull(connection, "last_name"));
			entity.setEmail(JsonUtil.optStringOrNull(connection, "email"));
			balanceResponse.setEntity(entity);
		}
		return balanceResponse;
	}
}
