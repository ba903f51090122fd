/*
 * Maps promo JSON to Promo models. create handles one object. createList takes the whole reply,
 * picks out its "promos" array and passes it to JsonUtil.optModelObjectList with this factory,
 * which builds each entry. Callers use the shared instance from getFactory.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Promo;
import com.weldaza.fma.util.JsonUtil;

import java.util.List;

import org.json.JSONObject;

/**
 * A factory for creating Promo objects.
 */
public class PromoFactory implements ModelFactory<Promo> {

	private static PromoFactory factory = new PromoFactory();

	private static final String PROMOS_JSON_FIELD = "promos";
	private static final String ID_JSON_FIELD = "id";
	private static final String TITLE_JSON_FIELD = "title";
	private static final String URL_JSON_FIELD = "url";
	private static final String LINK_JSON_FIELD = "link";
	private static final String FLURRY_IDENTIFIER_JSON_FIELD = "flurry_identifier";

	public static PromoFactory getFactory() {
		return factory;
	}

	@Override
	public Promo create(JSONObject json) {
		Promo promo = null;
		if (json != null) {
			promo = new Promo();
			// optLong gives 0 for a missing or non-numeric "id", so such a promo gets id 0 rather
			// than failing.
			promo.setId(json.optLong(ID_JSON_FIELD));
			promo.setTitle(JsonUtil.optStringOrNull(json, TITLE_JSON_FIELD));
			promo.setUrl(JsonUtil.optStringOrNull(json, URL_JSON_FIELD));
			promo.setLink(JsonUtil.optStringOrNull(json, LINK_JSON_FIELD));
			promo.setFlurryIdentifier(JsonUtil.optStringOrNull(json, FLURRY_IDENTIFIER_JSON_FIELD));
		}
		return promo;
	}

	/**
	 * The promos of the "promos" array of the reply; empty when there is none.
	 */
	public List<Promo> createList(JSONObject json) {
		return JsonUtil.optModelObjectList(json.optJSONArray(PROMOS_JSON_FIELD), this);
	}
}
