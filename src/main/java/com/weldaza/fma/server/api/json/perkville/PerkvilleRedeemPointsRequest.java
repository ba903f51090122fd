/*
 * Sends a POST to businesses/<businessId>/vouchers/ with a JSON body of the e-mail, perk ID and
 * location ID, and keeps only the reply's status and errors. PerkvilleGetVouchersRequest reads the
 * same path with GET to list vouchers.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVRedeemPointsResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Redeems points for a perk: the business issues a voucher to the e-mail address.
 */
public class PerkvilleRedeemPointsRequest extends PerkvilleRequest<PKVRedeemPointsResponse> {

	public PerkvilleRedeemPointsRequest(String email, String perkId, String locationId, String businessId,
			String username, String password, Response.Listener<PKVRedeemPointsResponse> listener,
			Response.ErrorListener errorListener) {
		super(Method.POST, businessPath(businessId, "vouchers"), null, body(email, perkId, locationId), username,
				password, listener, errorListener);
	}

	/**
	 * The perk ID arrives as a String, so it is sent as a JSON string; a null argument drops its
	 * key from the body.
	 */
	private static JSONObject body(String email, String perkId, String locationId) {
		try {
			return new JSONObject()
					.put("email", email)
					.put("perk_id", perkId)
					.put("location_id", locationId);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	protected PKVRedeemPointsResponse parseResponse(String response) throws JSONException {
		PKVRedeemPointsResponse redeemResponse = new PKVRedeemPointsResponse();
		fillStatus(new JSONObject(response), redeemResponse);
		return redeemResponse;
	}
}
