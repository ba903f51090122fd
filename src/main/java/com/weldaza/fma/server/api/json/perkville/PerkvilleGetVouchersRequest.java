/*
 * Sends a GET to businesses/<businessId>/vouchers/ with the e-mail as query parameter, and reads
 * the "expanded" array into PKVVoucher objects. After fillStatus has stored the status and errors,
 * the vouchers list is set in every case. Unlike in the perks request, the list is empty, not
 * unset, when the array is missing.
 */
package com.weldaza.fma.server.api.json.perkville;

import com.android.volley.Response;
import com.weldaza.fma.model.PKVGetVouchersResponse;
import com.weldaza.fma.model.PKVVoucher;
import com.weldaza.fma.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets the vouchers an e-mail address holds with the business, each with its perk and location
 * expanded.
 */
public class PerkvilleGetVouchersRequest extends PerkvilleRequest<PKVGetVouchersResponse> {

	public PerkvilleGetVouchersRequest(String businessId, String email, String username, String password,
			Response.Listener<PKVGetVouchersResponse> listener, Response.ErrorListener errorListener) {
		super(Method.GET, businessPath(businessId, "vouchers"), email, null, username, password, listener,
				errorListener);
	}

	@Override
	protected PKVGetVouchersResponse parseResponse(String response) throws JSONException {
		JSONObject json = new JSONObject(response);
		PKVGetVouchersResponse vouchersResponse = new PKVGetVouchersResponse();
		fillStatus(json, vouchersResponse);

		// Created before the array is checked, so the response never gets a null list.
		List<PKVVoucher> vouchers = new ArrayList<PKVVoucher>();
		JSONArray jsonVouchers = json.optJSONArray("expanded");
		if (jsonVouchers != null) {
			for (int i = 0; i < jsonVouchers.length(); i++) {
				// getJSONObject throws JSONException for an entry that is not an object, which
				// fails the whole parse.
				JSONObject jsonVoucher = jsonVouchers.getJSONObject(i);
				PKVVoucher voucher = new PKVVoucher();
				voucher.setVoucherCode(JsonUtil.optStringOrNull(jsonVoucher, "voucher_code"));
				voucher.setPerkTitle(JsonUtil.optStringOrNull(jsonVoucher, "perk_title"));
				voucher.setLocationName(JsonUtil.optStringOrNull(jsonVoucher, "location_name"));
				// The expiry is first read as a string, then turned into a date by
				// JsonUtil.optDate.
				voucher.setExpireDate(JsonUtil.optDate(JsonUtil.optStringOrNull(jsonVoucher, "expire_date")));
				voucher.setVoucherStatus(JsonUtil.optStringOrNull(jsonVoucher, "voucher_status"));
				voucher.setFinePrint(JsonUtil.optStringOrNull(jsonVoucher, "fine_print"));
				vouchers.add(voucher);
			}
		}
		vouchersResponse.setExpanded(vouchers);
		return vouchersResponse;
	}
}
