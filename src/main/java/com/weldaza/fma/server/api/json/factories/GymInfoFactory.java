/*
 * Builds a GymInfo from the gym-info JSON reply. create reads four sections and hands each to its
 * own builder: createContact, GymSettingsFactory, createLiveEdit and createPromosGroups. Each
 * builder gets its section through optJSONObject or optJSONArray, so a missing or wrongly typed
 * section reaches it as null. Contact and live edit then stay null in GymInfo, while the promo
 * groups and the contact's extra links become empty lists instead. The factory has no instance
 * fields, so the one instance from getFactory serves every caller.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.Contact;
import com.weldaza.fma.model.ExtraLink;
import com.weldaza.fma.model.GymInfo;
import com.weldaza.fma.model.GymLiveEdit;
import com.weldaza.fma.model.PromosGroup;
import com.weldaza.fma.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A factory for creating GymInfo objects: the gym's contact, settings, live edit button and
 * promo groups.
 */
public class GymInfoFactory implements ModelFactory<GymInfo> {

	/**
	 * Single instance handed out by getFactory; create keeps nothing between calls.
	 */
	private static GymInfoFactory factory = new GymInfoFactory();

	private static final String CONTACT_JSON_FIELD = "contact";
	private static final String SETTINGS_JSON_FIELD = "settings";
	private static final String LIVE_EDIT_JSON_FIELD = "live_edit";
	private static final String PROMOS_GROUPS_JSON_FIELD = "promos_groups";

	private static final String SITE_ID_JSON_FIELD = "siteid";
	private static final String LOCATION_ID_JSON_FIELD = "locationid";
	private static final String TITLE_JSON_FIELD = "title";
	private static final String ADDRESS_JSON_FIELD = "address";
	private static final String ADDRESS2_JSON_FIELD = "address2";
	private static final String LATITUDE_JSON_FIELD = "latitude";
	private static final String LONGITUDE_JSON_FIELD = "longitude";
	private static final String PHONE_JSON_FIELD = "phone";
	private static final String EMAIL_JSON_FIELD = "email";
	private static final String WEBSITE_JSON_FIELD = "website";
	private static final String COMMENTS_JSON_FIELD = "comments";
	private static final String MONDAY_JSON_FIELD = "monday";
	private static final String TUESDAY_JSON_FIELD = "tuesday";
	private static final String WEDNESDAY_JSON_FIELD = "wednesday";
	private static final String THURSDAY_JSON_FIELD = "thursday";
	private static final String FRIDAY_JSON_FIELD = "friday";
	private static final String SATURDAY_JSON_FIELD = "saturday";
	private static final String SUNDAY_JSON_FIELD = "sunday";
	private static final String EXTRA_LINKS_JSON_FIELD = "extra_links";
	private static final String LABEL_JSON_FIELD = "label";
	private static final String URL_JSON_FIELD = "url";
	private static final String BUTTON_NAME_JSON_FIELD = "button_name";
	private static final String ID_JSON_FIELD = "id";
	private static final String NAME_JSON_FIELD = "name";

	public static GymInfoFactory getFactory() {
		return factory;
	}

	@Override
	public GymInfo create(JSONObject json) {
		GymInfo gymInfo = null;
		if (json != null) {
			gymInfo = new GymInfo();
			gymInfo.setContact(createContact(json.optJSONObject(CONTACT_JSON_FIELD)));
			// Settings parsing belongs to GymSettingsFactory; this call only forwards the
			// "settings" object, which is null when it is missing or not an object.
			gymInfo.setSettings(GymSettingsFactory.getFactory().create(json.optJSONObject(SETTINGS_JSON_FIELD)));
			gymInfo.setLiveEdit(createLiveEdit(json.optJSONObject(LIVE_EDIT_JSON_FIELD)));
			gymInfo.setPromosGroups(createPromosGroups(json.optJSONArray(PROMOS_GROUPS_JSON_FIELD)));
		}
		return gymInfo;
	}

	/**
	 * Copies the contact's strings, coordinates, weekday hours and extra links into a Contact, or
	 * returns null for a null object.
	 */
	private Contact createContact(JSONObject json) {
		Contact contact = null;
		if (json != null) {
			contact = new Contact();
			contact.setSiteid(JsonUtil.optStringOrNull(json, SITE_ID_JSON_FIELD));
			contact.setLocationid(JsonUtil.optStringOrNull(json, LOCATION_ID_JSON_FIELD));
			contact.setTitle(JsonUtil.optStringOrNull(json, TITLE_JSON_FIELD));
			contact.setAddress(JsonUtil.optStringOrNull(json, ADDRESS_JSON_FIELD));
			contact.setAddress2(JsonUtil.optStringOrNull(json, ADDRESS2_JSON_FIELD));
			// Coordinates stay null when absent, so the map can tell "no position" apart.
			if (!json.isNull(LATITUDE_JSON_FIELD)) {
				// A value that is present but not numeric still passes isNull, so optDouble turns
				// it into NaN; for example, "latitude": "n/a" becomes NaN rather than staying
				// null.
				contact.setLatitude(json.optDouble(LATITUDE_JSON_FIELD));
			}
			if (!json.isNull(LONGITUDE_JSON_FIELD)) {
				contact.setLongitude(json.optDouble(LONGITUDE_JSON_FIELD));
			}
			contact.setPhone(JsonUtil.optStringOrNull(json, PHONE_JSON_FIELD));
			contact.setEmail(JsonUtil.optStringOrNull(json, EMAIL_JSON_FIELD));
			contact.setWebsite(JsonUtil.optStringOrNull(json, WEBSITE_JSON_FIELD));
			contact.setComments(JsonUtil.optStringOrNull(json, COMMENTS_JSON_FIELD));
			contact.setMonday(JsonUtil.optStringOrNull(json, MONDAY_JSON_FIELD));
			contact.setTuesday(JsonUtil.optStringOrNull(json, TUESDAY_JSON_FIELD));
			contact.setWednesday(JsonUtil.optStringOrNull(json, WEDNESDAY_JSON_FIELD));
			contact.setThursday(JsonUtil.optStringOrNull(json, THURSDAY_JSON_FIELD));
			contact.setFriday(JsonUtil.optStringOrNull(json, FRIDAY_JSON_FIELD));
			contact.setSaturday(JsonUtil.optStringOrNull(json, SATURDAY_JSON_FIELD));
			contact.setSunday(JsonUtil.optStringOrNull(json, SUNDAY_JSON_FIELD));

			// The list is created before the array is looked up, so a contact without
			// "extra_links" gets an empty list, never null.
			List<ExtraLink> extraLinks = new ArrayList<ExtraLink>();
			JSONArray links = json.optJSONArray(EXTRA_LINKS_JSON_FIELD);
			if (links != null) {
				for (int i = 0; i < links.length(); i++) {
					// optJSONObject yields null for entries that are not objects, so those entries
					// are skipped; for example, [{"label":"A"}, 5] gives one ExtraLink.
					JSONObject link = links.optJSONObject(i);
					if (link != null) {
						ExtraLink extraLink = new ExtraLink();
						extraLink.setLabel(JsonUtil.optStringOrNull(link, LABEL_JSON_FIELD));
						extraLink.setUrl(JsonUtil.optStringOrNull(link, URL_JSON_FIELD));
						extraLinks.add(extraLink);
					}
				}
			}
			contact.setExtraLinks(extraLinks);
		}
		return contact;
	}

	/**
	 * Returns null when there is no "live_edit" object; otherwise returns a GymLiveEdit holding
	 * the button name and URL.
	 */
	private GymLiveEdit createLiveEdit(JSONObject json) {
		GymLiveEdit liveEdit = null;
		if (json != null) {
			liveEdit = new GymLiveEdit();
			liveEdit.setButtonName(JsonUtil.optStringOrNull(json, BUTTON_NAME_JSON_FIELD));
			liveEdit.setUrl(JsonUtil.optStringOrNull(json, URL_JSON_FIELD));
		}
		return liveEdit;
	}

	/**
	 * Turns the "promos_groups" array into PromosGroup objects in array order, skipping entries
	 * that are not objects.
	 */
	private List<PromosGroup> createPromosGroups(JSONArray json) {
		List<PromosGroup> groups = new ArrayList<PromosGroup>();
		if (json != null) {
			for (int i = 0; i < json.length(); i++) {
				JSONObject group = json.optJSONObject(i);
				if (group != null) {
					PromosGroup promosGroup = new PromosGroup();
					// optLong gives 0 when "id" is missing or not a number, so such a group
					// carries id 0.
					promosGroup.setId(group.optLong(ID_JSON_FIELD));
					promosGroup.setName(JsonUtil.optStringOrNull(group, NAME_JSON_FIELD));
					groups.add(promosGroup);
				}
			}
		}
		return groups;
	}
}
