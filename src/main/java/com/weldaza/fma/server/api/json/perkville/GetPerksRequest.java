/*
 * Sends a GET to businesses/<businessId>/perks/ without an e-mail parameter and turns the reply
 * into a PKVGetPerksResponse. fillStatus sets the status and errors. The perks list is set only
 * when the reply has a "perks" array, so without one PKVGetPerksResponse keeps whatever perks
 * value it starts with.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVGetPerksResponse;
import com.weldaza.fma.model.Perk;
import com.weldaza.fma.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the perks (ways to earn and to redeem points) of a Perkville business.
 */
public class GetPerksRequest extends PerkvilleRequest<PKVGetPerksResponse> {

	public GetPerksRequest(String businessId, String username, String password,
			Response.Listener<PKVGetPerksResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, businessPath(businessId, "perks"), null, null, username, password, listener, errorListener);
	}

	@Override
	protected PKVGetPerksResponse parseResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		PKVGetPerksResponse perksResponse = new PKVGetPerksResponse();
		fillStatus(json, perksResponse);

		JSONArray jsonPerks = json.optJSONArray("perks");
		if (jsonPerks != null) {
			List<Perk> perks = new ArrayList<Perk>();
			for (int i = 0; i < jsonPerks.length(); i++) {
				// getJSONObject throws JSONException for an entry that is not an object, so a
				// single such entry makes parseResponse fail instead of being skipped; other
				// fields use opt calls, so a missing id or points gives 0.
				JSONObject jsonPerk = jsonPerks.getJSONObject(i);
				Perk perk = new Perk();
				perk.setId(jsonPerk.optLong("id"));
				perk.setTitle(JsonUtil.optStringOrNull(jsonPerk, "title"));
				perk.setDescription(JsonUtil.optStringOrNull(jsonPerk, "description"));
				perk.setPoints(jsonPerk.optInt("points"));
				perk.setType(JsonUtil.optStringOrNull(jsonPerk, "type"));
				perks.add(perk);
			}
			perksResponse.setPerks(perks);
		}
		return perksResponse;
	}
}
