package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Gym;
import com.weldaza.fma.util.JsonUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A factory for creating Gym objects from the entries of the gym list.
 */
public class GymFactory implements ModelFactory<Gym> {

	/**
	 * One shared instance is enough because the factory keeps no per-call state.
	 */
	private static GymFactory factory = new GymFactory();

	private static final String ID_JSON_FIELD = "id";
	private static final String STUDIO_ID_JSON_FIELD = "studio_id";
	private static final String STUDIO_JSON_FIELD = "studio";
	private static final String STATE_JSON_FIELD = "state";
	private static final String COUNTRY_JSON_FIELD = "country";

	public static GymFactory getFactory() {
		return factory;
	}

	@Override
	public Gym create(JSONObject json) {
		// A null object gives a null gym.
		Gym gym = null;
		if (json != null) {
			gym = new Gym();
			gym.setId(JsonUtil.optStringOrNull(json, ID_JSON_FIELD));
			// The studio id is set only when the key holds a non-null value, so the gym otherwise
			// keeps its default. optInt turns a non-numeric value into 0.
			if (!json.isNull(STUDIO_ID_JSON_FIELD)) {
				gym.setStudioID(json.optInt(STUDIO_ID_JSON_FIELD));
			}
			gym.setStudio(JsonUtil.optStringOrNull(json, STUDIO_JSON_FIELD));
			gym.setState(JsonUtil.optStringOrNull(json, STATE_JSON_FIELD));
			gym.setCountry(JsonUtil.optStringOrNull(json, COUNTRY_JSON_FIELD));
		}
		return gym;
	}

	/**
	 * One gym per object of the array; the list is an ArrayList, empty for a null array.
	 */
	public List<Gym> createList(JSONArray json) {
		return JsonUtil.optModelObjectList(json, this);
	}
}
