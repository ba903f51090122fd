/*
 * Turns the JSON reply for one page of a device's push messages into a GetAndroidMessagesResponse,
 * through the single instance from getFactory. A null object gives a null response. Missing fields
 * fall back to org.json's defaults, or to whatever JsonUtil makes of an absent value.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GetAndroidMessagesResponse;
import com.weldaza.fma.util.JsonUtil;

import org.json.JSONObject;

/**
 * A factory for creating the page of push messages of a device.
 */
public class GetAndroidMessagesFactory implements ModelFactory<GetAndroidMessagesResponse> {

	private static GetAndroidMessagesFactory factory = new GetAndroidMessagesFactory();

	private static final String PAGE_JSON_FIELD = "page";
	private static final String MESSAGES_JSON_FIELD = "messages";
	private static final String MESSAGE_IDS_JSON_FIELD = "message_ids";

	public static GetAndroidMessagesFactory getFactory() {
		return factory;
	}

	@Override
	public GetAndroidMessagesResponse create(JSONObject json) {
		GetAndroidMessagesResponse response = null;
		if (json != null) {
			response = new GetAndroidMessagesResponse();
			// optInt gives 0 when "page" is missing or not a number, so a missing page reads as
			// page 0.
			response.setPage(json.optInt(PAGE_JSON_FIELD));
			response.setMessages(JsonUtil.optStringArrayAsList(json.opt(MESSAGES_JSON_FIELD)));
			response.setMessageIds(JsonUtil.optLongArray(json.opt(MESSAGE_IDS_JSON_FIELD)));
		}
		return response;
	}
}
