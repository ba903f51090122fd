/*
 * Builds a GymSettings model from a settings JSON object, one key at a time, through create,
 * reached via the shared instance that getFactory returns. A key is read only when it is present
 * and not JSON null, so an absent key leaves whatever value a new GymSettings already holds. Most
 * keys are integer flags that become true only when greater than zero. A few are counts or ids
 * copied as ints, one is an email string, three strings map onto enum constants with a fallback,
 * two comma lists are split, and two credential strings go through SecureCryptUtil.decrypt.
 */
package com.weldaza.fma.server.api.json.factories;

import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.enums.DefaultScreenEnum;
import com.weldaza.fma.model.enums.GetServicesSortOrder;
import com.weldaza.fma.util.SecureCryptUtil;
import com.weldaza.fma.util.StringUtil;
import com.google.zxing.BarcodeFormat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A factory for creating GymSettings objects.
 */
public class GymSettingsFactory  implements ModelFactory<GymSettings>{

	/** The factory. */
	private static GymSettingsFactory factory = new GymSettingsFactory();
	
	/**
	 * JSON key for the live-edit flag, read near the end of create. Like the other integer flags,
	 * any value above zero means enabled.
	 */
	private static final String ENABLE_LIVE_EDIT_JSON_FIELD = "enable_live_edit";	
	/** The Constant INSTRUCTOR_NAME_JSON_FIELD. */
	private static final String INSTRUCTOR_NAME_JSON_FIELD = "instructor_name";
	
	/** The Constant SPACES_AVAILABLE_JSON_FIELD. */
	private static final String SPACES_AVAILABLE_JSON_FIELD = "spaces_available";
	
	/** The Constant CLASS_LENGHT_JSON_FIELD. */
	private static final String CLASS_LENGHT_JSON_FIELD = "class_lenght";
	
	/** The Constant ALLOW_MOBILE_SIGNUP_JSON_FIELD. */
	private static final String ALLOW_MOBILE_SIGNUP_JSON_FIELD = "allow_mobile_signup";

	/** The Constant RECURRING_RESERVATION_JSON_FIELD. */
	private static final String RECURRING_RESERVATION_JSON_FIELD = "recurring_reservation";

	/** The Constant ANDROID_ENABLED_JSON_FIELD. */
	private static final String ANDROID_ENABLED_JSON_FIELD = "android_enabled";
	
	/** The Constant BARCODE_TYPE_JSON_FIELD. */
	private static final String BARCODE_TYPE_JSON_FIELD = "barcode_type";
	
	/** The Constant GET_SERVICES_SORT_ORDER_JSON_FIELD. */
	private static final String GET_SERVICES_SORT_ORDER_JSON_FIELD = "get_services_sort_order";
	
	/** The Constant SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD. */
	private static final String SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD = "service_categories_ids_filter";
	
	/** The Constant MBO_TABS_BLACKLIST_JSON_FIELD. */
	private static final String MBO_TABS_BLACKLIST_JSON_FIELD = "mbo_tabs_blacklist";
	
	/** The Constant FEEDBACK_EMAIL. */
	private static final String FEEDBACK_EMAIL = "feedback_email"; 
	
	/** The Constant ENABLE_WORKSHOPS_JSON_FIELD. */
	private static final String ENABLE_WORKSHOPS_JSON_FIELD = "enable_workshops";
	
	/** The Constant ENABLE_APPOINTMENTS_JSON_FIELD. */
	private static final String ENABLE_APPOINTMENTS_JSON_FIELD = "enable_appointments";
	
	/** The Constant ENABLE_CLASSES_JSON_FIELD. */
	private static final String ENABLE_CLASSES_JSON_FIELD = "enable_classes";
	
	/** The Constant ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD. */
	private static final String ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD = "enable_my_info_appointments";
	
	/** The Constant GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD. */
	private static final String GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD = "group_appointments_programs";
	
	/** The Constant SORT_APPOINTMENTS_BY_DATE_JSON_FIELD. */
	private static final String SORT_APPOINTMENTS_BY_DATE_JSON_FIELD = "sort_appointments_by_date";
	
	/** The Constant ENABLE_BUY_SERVICES_TAB_JSON_FIELD. */
	private static final String ENABLE_BUY_SERVICES_TAB_JSON_FIELD = "enable_buy_services_tab";
	
	/** The Constant ENABLE_WHATSHOT_TAB_JSON_FIELD. */
	private static final String ENABLE_WHATSHOT_TAB_JSON_FIELD = "enable_whatshot_tab";
	
	/** The Constant APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD. */
	private static final String APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD = "appointments_description_lines";	
	
	/** The Constant FORCE_WEB_PAYMENTS_JSON_FIELD. */
	private static final String FORCE_WEB_PAYMENTS_JSON_FIELD = "force_web_payments";
	
	/** The Constant SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD. */
	private static final String SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD = "show_workshops_in_classes_tab";			
	
	/** The Constant HIDE_USER_PHOTO_JSON_FIELD. */
	private static final String HIDE_USER_PHOTO_JSON_FIELD = "hide_user_photo";
	
	/** The Constant HIDE_ID_CARD_JSON_FIELD. */
	private static final String HIDE_ID_CARD_JSON_FIELD = "hide_id_card";
	
	/** The Constant ALLOW_EDIT_PROFILE_JSON_FIELD. */
	private static final String ALLOW_EDIT_PROFILE_JSON_FIELD = "allow_edit_profile";
	
	/** The Constant HIDE_MY_WAITLISTS_JSON_FIELD. */
	private static final String HIDE_MY_WAITLISTS_JSON_FIELD = "hide_my_waitlists";
	
	/** The Constant HIDE_MY_PURCHASES_JSON_FIELD. */
	private static final String HIDE_MY_PURCHASES_JSON_FIELD = "hide_my_purchases";
	
	/** The Constant HIDE_MY_ACCOUNT_JSON_FIELD. */
	private static final String HIDE_MY_ACCOUNT_JSON_FIELD = "hide_my_account";
	
	/** The Constant HIDE_MY_ATTENDANCE_JSON_FIELD. */
	private static final String HIDE_MY_ATTENDANCE_JSON_FIELD = "hide_my_attendance";
	
	/** The Constant ENABLE_CREATE_ACCOUNT_JSON_FIELD. */
	private static final String ENABLE_CREATE_ACCOUNT_JSON_FIELD = "enable_create_account";
	
	/** The Constant ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD. */
	private static final String ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD = "allow_workshops_sign_up";
	
	/** The Constant PERKVILLE_BUSINESS_ID_JSON_FIELD. */
	private static final String PERKVILLE_BUSINESS_ID_JSON_FIELD = "perkville_business_id";
	
	/** The Constant PERKVILLE_USERNAME_JSON_FIELD. */
	private static final String PERKVILLE_USERNAME_JSON_FIELD = "perkville_username";
	
	/** The Constant PERKVILLE_PASSWORD_JSON_FIELD. */
	private static final String PERKVILLE_PASSWORD_JSON_FIELD = "perkville_password";
	
	/** The Constant HIDE_MY_PROFILE_JSON_FIELD. */
	private static final String HIDE_MY_PROFILE_JSON_FIELD = "hide_my_profile";
	
	/** The Constant SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD. */
	private static final String SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD = "send_location_id_on_checkout";
	
	/** The Constant DISABLE_CC_PAYMENTS_JSON_FIELD. */
	private static final String DISABLE_CC_PAYMENTS_JSON_FIELD = "disable_cc_payments";	
	
	/** The Constant SHOW_QUICK_PICKER_JSON_FIELD. */
	private static final String SHOW_QUICK_PICKER_JSON_FIELD = "show_quick_picker";
	
	/** The Constant HIDE_MAP_JSON_FIELD. */
	private static final String HIDE_MAP_JSON_FIELD = "hide_map";
	
	/** The Constant APPOINTMENTS_DAYS_AHEAD_JSON_FIELD. */
	private static final String APPOINTMENTS_DAYS_AHEAD_JSON_FIELD = "appointments_days_ahead";
	
	/** The Constant USE_SSL_PINNING_JSON_FIELD. */
	private static final String USE_SSL_PINNING_JSON_FIELD = "use_ssl_pinning";
	
	/** The Constant HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD. */
	private static final String HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD = "hide_waitlist_confirm_info";	
	
	/** The Constant HIDE_LOGIN_INFO_JSON_FIELD. */	
	private static final String HIDE_LOGIN_INFO_JSON_FIELD = "hide_login";
	
	/** The Constant HIDE_FACEBOOK_LOGIN_JSON_FIELD. */	
	private static final String HIDE_FACEBOOK_LOGIN_JSON_FIELD = "hide_facebook_login";
	
	/** The Constant ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD. */	
	private static final String ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD = "allow_appointment_signup";
	
	/** The Constant DISABLE_MBO_TABS_CLASSES_JSON_FIELD. */	
	private static final String DISABLE_MBO_TABS_CLASSES_JSON_FIELD = "disable_mbo_tabs_classes";
	
	/** The Constant DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD. */	
	private static final String DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD = "disable_mbo_tabs_appointments";
	
	/** The Constant DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD. */	
	private static final String DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD = "disable_mbo_tabs_workshops";
	
	/** The Constant DISABLE_MBO_TAB_MANAGEMENT_JSON_FIELD. */	
	private static final String DISABLE_MBO_TAB_MANAGEMENT_JSON_FIELD = "disable_mbo_tab_management";
	
	/** The Constant CLASSES_DAYS_AHEAD_JSON_FIELD. */	
	private static final String CLASSES_DAYS_AHEAD_JSON_FIELD = "classes_days_ahead";
	
	/** The Constant HIDE_SCHEDULE_FILTER. */	
	private static final String HIDE_SCHEDULE_FILTER = "hide_schedule_filter";
	
	/** The Constant DEFAULT_SCREEN_JSON_FIELD. */	
	private static final String DEFAULT_SCREEN_JSON_FIELD = "default_screen";
	
	/** The Constant HIDE_CANCELED_CLASSES_JSON_FIELD. */	
	private static final String HIDE_CANCELED_CLASSES_JSON_FIELD = "hide_canceled_classes";
	
	/** The Constant HIDE_CLASS_ROOM_INFORMATION_JSON_FIELD. */	
	private static final String HIDE_CLASS_ROOM_INFORMATION_JSON_FIELD = "hide_class_room_information";
	
	/** The Constant DISABLE_FORGOT_PASSWORD_JSON_FIELD. */	
	private static final String DISABLE_FORGOT_PASSWORD_JSON_FIELD = "disable_forgot_password";
	
	/** The Constant HIDE_APPOINTMENT_LENGTH_JSON_FIELD. */	
	private static final String HIDE_APPOINTMENT_LENGTH_JSON_FIELD = "hide_appointment_length";
	
	/** The Constant DISABLE_GPS_SIGNIN. */	
	private static final String DISABLE_GPS_SIGNIN = "disable_gps_signin";
	
	/** The Constant SELF_CHECKIN_ALARM_MIN. */	
	private static final String SELF_CHECKIN_ALARM_MIN = "self_checkin_alarm_min";
	
	/** The Constant SELF_CHECKIN_RADIUS. */	
	private static final String SELF_CHECKIN_RADIUS = "self_checkin_radius";
	
	/** The Constant HIDE_MEMBERSHIP_PROFILE_INFO. */	
	private static final String HIDE_MEMBERSHIP_PROFILE_INFO = "hide_membership_profile_info";
	
	/** The Constant DISABLE_ADD_TO_CALENDAR. */	
	private static final String DISABLE_ADD_TO_CALENDAR = "disable_add_to_calendar";
	
	/** The Constant SHOW_CLASS_TYPE_IN_DETAIL. */	
	private static final String SHOW_CLASS_TYPE_IN_DETAIL = "show_class_type_in_detail";

	/**
	 * Gets the factory.
	 *
	 * @return the factory
	 */
	public static GymSettingsFactory getFactory(){
		// Returns the one instance built when the class loads. create keeps nothing in fields
		// between calls, so every caller can share this object.
		return factory;
	}

	/* (non-Javadoc)
	 * @see com.weldaza.fma.server.api.json.factories.ModelFactory#create(org.json.JSONObject)
	 */
	@Override
	public GymSettings create(JSONObject json) {
		// Stays null when json is null, so a null input gives back null rather than an empty
		// settings object.
		GymSettings gymSettings = null;

		if(json!=null){
			// A fresh object on every call. Each key below that is missing or JSON null is
			// skipped, leaving this object's own initial value for that setting.
			gymSettings = new GymSettings();
			// JSONObject.isNull is true both for an absent key and for an explicit JSON null, so
			// either one skips the block.
			if (!json.isNull(INSTRUCTOR_NAME_JSON_FIELD)) {
				// optInt parses numeric strings such as "1". A value it cannot read as a number,
				// such as "yes", comes back as 0 and so turns the setting off.
				int instructor_name = json.optInt(INSTRUCTOR_NAME_JSON_FIELD);
				// Only positive numbers enable: 2 gives true, while 0 and -1 both give false. The
				// same rule applies to every integer flag below.
				Boolean enabled = instructor_name > 0 ? true : false;
				gymSettings.setInstructorNameAvailable(enabled);
			}

			if (!json.isNull(SPACES_AVAILABLE_JSON_FIELD)) {
				// Reads "spaces_available" the same way. The setter receives a boxed Boolean that
				// is never null, because the key was checked for null first.
				int spaces_available = json.optInt(SPACES_AVAILABLE_JSON_FIELD);
				Boolean enabled = spaces_available > 0 ? true : false;
				gymSettings.setSpaceInClassAvailable(enabled);
			}

			if (!json.isNull(CLASS_LENGHT_JSON_FIELD)) {
				int class_lenght = json.optInt(CLASS_LENGHT_JSON_FIELD);
				Boolean enabled = class_lenght > 0 ? true : false;
				gymSettings.setClassDurationAvailable(enabled);
			}

			// A JSON value of 1 enables mobile signup. A present 0 sets it to false explicitly,
			// which differs from leaving the key out.
			if (!json.isNull(ALLOW_MOBILE_SIGNUP_JSON_FIELD)) {
				int allow_mobile_signup = json.optInt(ALLOW_MOBILE_SIGNUP_JSON_FIELD);
				Boolean enabled = allow_mobile_signup > 0 ? true : false;
				gymSettings.setAllowMobileSignup(enabled);
			}

			if (!json.isNull(RECURRING_RESERVATION_JSON_FIELD)) {
				int recurring_reservation = json.optInt(RECURRING_RESERVATION_JSON_FIELD);
				Boolean enabled = recurring_reservation > 0 ? true : false;
				gymSettings.setRecurringReservations(enabled);
			}

			// The flag is parsed like the others, with no check tied to the platform the request
			// came from.
			if (!json.isNull(ANDROID_ENABLED_JSON_FIELD)) {
				int android_enabled = json.optInt(ANDROID_ENABLED_JSON_FIELD);
				Boolean enabled = android_enabled > 0 ? true : false;
				gymSettings.setAndroidEnabled(enabled);
			}

			if (!json.isNull(BARCODE_TYPE_JSON_FIELD)) {
				// optString turns a non-string value into its text, so a number 39 becomes "39".
				// That text matches no branch and falls back to CODE_39.
				String barcode_type = json.optString(BARCODE_TYPE_JSON_FIELD);
				// CODE_39 is the fallback: any value other than the four exact names gives
				// CODE_39. The comparison is case sensitive, so "CODE128" and "" both end up as
				// CODE_39.
				BarcodeFormat format = BarcodeFormat.CODE_39;
				if("code39".equals(barcode_type)){
					format = BarcodeFormat.CODE_39;
				}else if("code128".equals(barcode_type)){
					format = BarcodeFormat.CODE_128;
				}else if("ean8".equals(barcode_type)){
					format = BarcodeFormat.EAN_8;
				}else if("ean13".equals(barcode_type)){
					format = BarcodeFormat.EAN_13;
				}
				// Runs whenever the key is present, so an unrecognised value overwrites any
				// earlier barcode type with CODE_39 rather than leaving it unset.
				gymSettings.setBarcodeType(format);
			}

			if (!json.isNull(GET_SERVICES_SORT_ORDER_JSON_FIELD)) {
				String get_services_sort_order = json.optString(GET_SERVICES_SORT_ORDER_JSON_FIELD);
				// PRICE_ASC is the fallback: "Price_Desc", "" or any other unmatched text is
				// stored as PRICE_ASC.
				GetServicesSortOrder order = GetServicesSortOrder.PRICE_ASC;
				if("alphabetically".equals(get_services_sort_order)){
					order = GetServicesSortOrder.ALPHABETICALLY;
				}else if("price_asc".equals(get_services_sort_order)){
					order = GetServicesSortOrder.PRICE_ASC;
				}else if("price_desc".equals(get_services_sort_order)){
					order = GetServicesSortOrder.PRICE_DESC;
				}				
				gymSettings.setGetServicesSortOrder(order);
			}

			if (!json.isNull(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD)) {
				// The text is split without trimming, and each entry stays a string.
				String service_categories_ids_filter = json.optString(SERVICE_CATEGORIES_IDS_FILTER_JSON_FIELD);
				// For example, "12,,7" becomes ["12","","7"], with the empty middle entry kept.
				// Trailing commas are dropped by String.split. An empty string yields the
				// one-element array [""].
				gymSettings.setServiceCategoriesIdsFilter(service_categories_ids_filter.split(","));
			}

			if (!json.isNull(MBO_TABS_BLACKLIST_JSON_FIELD)) {
				String mbo_tabs_blacklist = json.optString(MBO_TABS_BLACKLIST_JSON_FIELD);
				// For example, "3,,5," splits to ["3","","5"], since split drops trailing empty
				// strings.
				String []stringArray = mbo_tabs_blacklist.split(",");
				List<Integer> intList = new ArrayList<Integer>();							
				for (int i = 0; i < stringArray.length; i++) {
					// Empty entries left by doubled commas are skipped, so "3,,5," ends as [3, 5].
					if(!stringArray[i].isEmpty()){
						// Integer.valueOf does not trim. A token such as " 3", "a" or one beyond
						// int range throws NumberFormatException out of create, and the partly
						// built settings are not returned.
						intList.add(Integer.valueOf(stringArray[i]));		
					}
				}
				// An empty string still sets an empty list here, which differs from the key being
				// absent.
				gymSettings.setMboTabsBlacklist(intList);
			}

			if (!json.isNull(FEEDBACK_EMAIL)) {
				String feedback_email = json.optString(FEEDBACK_EMAIL);
				// Stored exactly as given, with no format check, so an empty string is stored as
				// well.
				gymSettings.setFeedbackEmail(feedback_email);
			}
			
			if (!json.isNull(ENABLE_WORKSHOPS_JSON_FIELD)) {
				// These locals are final only for this block. Each block reads its own key and
				// calls its own setter, so the blocks do not depend on one another's order.
				final int enable_workshops = json.optInt(ENABLE_WORKSHOPS_JSON_FIELD);
				final Boolean enabled = enable_workshops > 0 ? true : false;
				gymSettings.setEnableWorkshops(enabled);
			}
			
			if (!json.isNull(ENABLE_APPOINTMENTS_JSON_FIELD)) {
				// Enables appointments when the value is above zero. The flag is stored on its
				// own, with no link to the classes or workshops flags.
				final int enable_appointments = json.optInt(ENABLE_APPOINTMENTS_JSON_FIELD);
				final Boolean enabled = enable_appointments > 0 ? true : false;
				gymSettings.setEnableAppointments(enabled);
			}
			
			if (!json.isNull(ENABLE_CLASSES_JSON_FIELD)) {
				final int enable_classes = json.optInt(ENABLE_CLASSES_JSON_FIELD);
				final Boolean enabled = enable_classes > 0 ? true : false;
				gymSettings.setEnableClasses(enabled);
			}
			
			if (!json.isNull(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD)) {
				final int enable_my_info_appointments = json.optInt(ENABLE_MY_INFO_APPOINTMENTS_JSON_FIELD);
				final Boolean enabled = enable_my_info_appointments > 0 ? true : false;
				gymSettings.setEnableMyInfoAppointments(enabled);
			}
			
			// This is a plain on/off flag. The grouping it names is not computed here.
			if (!json.isNull(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD)) {
				final int group_appointments_programs = json.optInt(GROUP_APPOINTMENTS_PROGRAMS_JSON_FIELD);
				final Boolean enabled = group_appointments_programs > 0 ? true : false;
				gymSettings.setGroupAppointmentsPrograms(enabled);
			}
			
			if (!json.isNull(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD)) {
				// Only the flag is stored. No sorting happens in this factory.
				final int sort_appointments_by_date = json.optInt(SORT_APPOINTMENTS_BY_DATE_JSON_FIELD);
				final Boolean enabled = sort_appointments_by_date > 0 ? true : false;
				gymSettings.setSortAppointmentsByDate(enabled);
			}
			
			if (!json.isNull(ENABLE_BUY_SERVICES_TAB_JSON_FIELD)) {
				final int enable_buy_services_tab = json.optInt(ENABLE_BUY_SERVICES_TAB_JSON_FIELD);
				final Boolean enabled = enable_buy_services_tab > 0 ? true : false;
				gymSettings.setEnableBuyServicesTab(enabled);
			}
			
			if (!json.isNull(ENABLE_WHATSHOT_TAB_JSON_FIELD)) {
				final int enable_whatshot_tab = json.optInt(ENABLE_WHATSHOT_TAB_JSON_FIELD);
				final Boolean enabled = enable_whatshot_tab > 0 ? true : false;
				gymSettings.setEnableWhatshotTab(enabled);
			}
			
			if (!json.isNull(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD)) {
				// This is a count, not a flag: the int is copied as read, so 0 or negative values
				// are kept. A non-numeric value becomes 0.
				final int appointments_description_lines = json.optInt(APPOINTMENTS_DESCRIPTION_LINES_JSON_FIELD);				
				gymSettings.setAppointmentsDescriptionLines(appointments_description_lines);
			}
			
			if (!json.isNull(FORCE_WEB_PAYMENTS_JSON_FIELD)) {
				// Same positive-means-true rule as the other flags.
				final int force_web_payments = json.optInt(FORCE_WEB_PAYMENTS_JSON_FIELD);				
				final Boolean enabled = force_web_payments > 0 ? true : false;
				gymSettings.setForceWebPayments(enabled);
			}
			
			if (!json.isNull(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD)) {
				final int show_workshops_in_classes_tab = json.optInt(SHOW_WORKSHOPS_IN_CLASSES_TAB_JSON_FIELD);				
				final Boolean enabled = show_workshops_in_classes_tab > 0 ? true : false;
				gymSettings.setShowWorkshopsInClassesTab(enabled);
			}
			
			if (!json.isNull(HIDE_USER_PHOTO_JSON_FIELD)) {
				// For the hide_* keys, true means hide, so a positive value removes the element
				// rather than showing it.
				final int hide_user_photo = json.optInt(HIDE_USER_PHOTO_JSON_FIELD);				
				final Boolean enabled = hide_user_photo > 0 ? true : false;
				gymSettings.setHideUserPhoto(enabled);
			}
			
			if (!json.isNull(HIDE_ID_CARD_JSON_FIELD)) {
				final int hide_id_card = json.optInt(HIDE_ID_CARD_JSON_FIELD);				
				final Boolean enabled = hide_id_card > 0 ? true : false;
				gymSettings.setHideIdCard(enabled);
			}
			
			if (!json.isNull(ALLOW_EDIT_PROFILE_JSON_FIELD)) {
				// An allow_* flag, so a positive value grants the permission; 0 withholds it.
				final int allow_edit_profile = json.optInt(ALLOW_EDIT_PROFILE_JSON_FIELD);				
				final Boolean enabled = allow_edit_profile > 0 ? true : false;
				gymSettings.setAllowEditProfile(enabled);
			}
			
			if (!json.isNull(HIDE_MY_WAITLISTS_JSON_FIELD)) {
				final int hide_my_waitlists = json.optInt(HIDE_MY_WAITLISTS_JSON_FIELD);				
				final Boolean enabled = hide_my_waitlists > 0 ? true : false;
				gymSettings.setHideMyWaitlists(enabled);
			}
			
			if (!json.isNull(HIDE_MY_PURCHASES_JSON_FIELD)) {
				final int hide_my_purchases = json.optInt(HIDE_MY_PURCHASES_JSON_FIELD);				
				final Boolean enabled = hide_my_purchases > 0 ? true : false;
				gymSettings.setHideMyPurchases(enabled);
			}
			
			if (!json.isNull(HIDE_MY_ACCOUNT_JSON_FIELD)) {
				final int hide_my_account = json.optInt(HIDE_MY_ACCOUNT_JSON_FIELD);				
				final Boolean enabled = hide_my_account > 0 ? true : false;
				gymSettings.setHideMyAccount(enabled);
			}
			
			if (!json.isNull(HIDE_MY_ATTENDANCE_JSON_FIELD)) {
				final int hide_my_attendance = json.optInt(HIDE_MY_ATTENDANCE_JSON_FIELD);				
				final Boolean enabled = hide_my_attendance > 0 ? true : false;
				gymSettings.setHideMyAttendance(enabled);
			}
			
			if (!json.isNull(ENABLE_CREATE_ACCOUNT_JSON_FIELD)) {
				// Follows the shared flag rule, with values above zero enabling account creation.
				final int enable_create_account = json.optInt(ENABLE_CREATE_ACCOUNT_JSON_FIELD);				
				final Boolean enabled = enable_create_account > 0 ? true : false;
				gymSettings.setEnableCreateAccount(enabled);
			}
			
			if (!json.isNull(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD)) {
				final int allow_workshops_sign_up = json.optInt(ALLOW_WORKSHOPS_SIGN_UP_JSON_FIELD);				
				final Boolean enabled = allow_workshops_sign_up > 0 ? true : false;
				gymSettings.setAllowWorkshopsSignUp(enabled);
			}
						
			if(!json.isNull(PERKVILLE_BUSINESS_ID_JSON_FIELD)){
				// The id is copied as an int. A non-numeric value or a decimal is turned into an
				// int by optInt, with text that cannot be parsed giving 0.
				final int businessID = json.optInt(PERKVILLE_BUSINESS_ID_JSON_FIELD);
				gymSettings.setPerkvilleBusinessID(businessID);				
			}
			
			if(!json.isNull(PERKVILLE_USERNAME_JSON_FIELD)){
				String username = json.optString(PERKVILLE_USERNAME_JSON_FIELD);
				// When StringUtil.isEmpty reports the value empty, the setter gets "" and decrypt
				// is not called. Otherwise decrypt receives the JSON text and the literal key
				// string written here, and its result is stored as returned.
				String value = StringUtil.isEmpty(username) ? "" : SecureCryptUtil.decrypt(username, "DECRYPTION_KEY_PLACEHOLDER");
				gymSettings.setPerkvilleUsername(value);
			}

			if(!json.isNull(PERKVILLE_PASSWORD_JSON_FIELD)){
				String password = json.optString(PERKVILLE_PASSWORD_JSON_FIELD);
				// Handled exactly like the username above, with the same literal key string and
				// the same empty-string shortcut.
				String value = StringUtil.isEmpty(password) ? "" : SecureCryptUtil.decrypt(password, "DECRYPTION_KEY_PLACEHOLDER");
				gymSettings.setPerkvillePassword(value);				
			}
			
			if(!json.isNull(HIDE_MY_PROFILE_JSON_FIELD)){
				// Flag keys are read in no particular grouping. Each is independent, so a new key
				// can be added as its own block anywhere in this sequence.
				final int hide_my_profile = json.optInt(HIDE_MY_PROFILE_JSON_FIELD);				
				final Boolean enabled = hide_my_profile > 0 ? true : false;
				gymSettings.setHideMyProfile(enabled);				
			}
			
			if(!json.isNull(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD)){
				final int send_location_id_on_checkout = json.optInt(SEND_LOCATION_ID_ON_CHECKOUT_JSON_FIELD);				
				final Boolean enabled = send_location_id_on_checkout > 0 ? true : false;
				gymSettings.setSendLocationIDOnCheckout(enabled);				
			}
			
			if (!json.isNull(DISABLE_CC_PAYMENTS_JSON_FIELD)) {
				final int disable_cc_payments = json.optInt(DISABLE_CC_PAYMENTS_JSON_FIELD);				
				// This local is named value rather than enabled, but the same rule applies: any
				// positive int gives true.
				final Boolean value = disable_cc_payments > 0 ? true : false;
				gymSettings.setDisableCCPayments(value);
			}
			
			if (!json.isNull(SHOW_QUICK_PICKER_JSON_FIELD)) {
				final int show_quick_picker = json.optInt(SHOW_QUICK_PICKER_JSON_FIELD);				
				final Boolean value = show_quick_picker > 0 ? true : false;
				gymSettings.setShowQuickPicker(value);
			}
			
			if (!json.isNull(HIDE_MAP_JSON_FIELD)) {
				// A positive value sets the hide-map flag to true.
				final int hide_map = json.optInt(HIDE_MAP_JSON_FIELD);				
				final Boolean value = hide_map > 0 ? true : false;
				gymSettings.setHideMap(value);
			}
			
			if (!json.isNull(APPOINTMENTS_DAYS_AHEAD_JSON_FIELD)) {
				// A day count copied unchanged. A negative number is stored as it is, because no
				// range check happens here.
				final int appointments_days_ahead = json.optInt(APPOINTMENTS_DAYS_AHEAD_JSON_FIELD);
				gymSettings.setAppointmentsDaysAhead(appointments_days_ahead);				
			}
			
			if (!json.isNull(USE_SSL_PINNING_JSON_FIELD)) {
				// Only the flag is read here. Nothing in this method changes connection behaviour.
				final int use_ssl_pinning = json.optInt(USE_SSL_PINNING_JSON_FIELD);
				final Boolean enabled = use_ssl_pinning > 0 ? true : false;								
				gymSettings.setUseSSLPinning(enabled);
			}
			
			if (!json.isNull(HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD)) {
				final int hide_waitlist_confirm_info = json.optInt(HIDE_WAITLIST_CONFIRM_INFO_JSON_FIELD);
				final Boolean enabled = hide_waitlist_confirm_info > 0 ? true : false;								
				gymSettings.setHideWaitlistConfirmInfo(enabled);
			}
			
			if (!json.isNull(HIDE_LOGIN_INFO_JSON_FIELD)) {
				// The JSON key is "hide_login" even though the constant's name says INFO. Changing
				// either side breaks the match.
				final int hide_login = json.optInt(HIDE_LOGIN_INFO_JSON_FIELD);
				final Boolean enabled = hide_login > 0 ? true : false;								
				gymSettings.setHideLogin(enabled);
			}
			
			if (!json.isNull(HIDE_FACEBOOK_LOGIN_JSON_FIELD)) {
				// Same shared flag conversion.
				final int hide_facebook_login = json.optInt(HIDE_FACEBOOK_LOGIN_JSON_FIELD);
				final Boolean enabled = hide_facebook_login > 0 ? true : false;								
				gymSettings.setHideFacebookLogin(enabled);
			}
			
			if (!json.isNull(ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD)) {
				// The key is "allow_appointment_signup", in the singular, while the setter's name
				// is plural. The JSON key is what must match.
				final int allow_appointment_signup = json.optInt(ALLOW_APPOINTMENT_SIGNUP_INFO_JSON_FIELD);
				final Boolean enabled = allow_appointment_signup > 0 ? true : false;								
				gymSettings.setAllowAppointmentsSignUp(enabled);
			}
			
			if (!json.isNull(DISABLE_MBO_TABS_CLASSES_JSON_FIELD)) {
				// This block and the next two each read a separate key into its own setter, so
				// each can be disabled independently.
				final int disable_mbo_tabs_classes = json.optInt(DISABLE_MBO_TABS_CLASSES_JSON_FIELD);
				final Boolean enabled = disable_mbo_tabs_classes > 0 ? true : false;								
				gymSettings.setDisableMBOTabsClasses(enabled);
			}
			
			if (!json.isNull(DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD)) {
				final int disable_mbo_tabs_appointments = json.optInt(DISABLE_MBO_TABS_APPOINTMENTS_JSON_FIELD);
				final Boolean enabled = disable_mbo_tabs_appointments > 0 ? true : false;
				gymSettings.setDisableMBOTabsAppointments(enabled);
			}
			
			if (!json.isNull(DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD)) {
				final int disable_mbo_tabs_workshops = json.optInt(DISABLE_MBO_TABS_WORKSHOPS_JSON_FIELD);
				final Boolean enabled = disable_mbo_tabs_workshops > 0 ? true : false;
				gymSettings.setDisableMBOTabsWorkshops(enabled);
			}
			
			if (!json.isNull(CLASSES_DAYS_AHEAD_JSON_FIELD)) {
				// A copied day count, like appointments_days_ahead. A value of 0 is stored rather
				// than skipped.
				final int classes_days_ahead = json.optInt(CLASSES_DAYS_AHEAD_JSON_FIELD);
				gymSettings.setClassesDaysAhead(classes_days_ahead);				
			}
						
			if (!json.isNull(DISABLE_MBO_TAB_MANAGEMENT_JSON_FIELD)) {
				// Read after classes_days_ahead, although its constant is declared before it.
				// Order does not matter, since each block writes a distinct setter.
				final int disable_mbo_tab_management = json.optInt(DISABLE_MBO_TAB_MANAGEMENT_JSON_FIELD);
				final Boolean enabled = disable_mbo_tab_management > 0 ? true : false;	
				gymSettings.setDisableMBOTabsManagement(enabled);
			}	
			
			// This constant is declared first in the class but read here; its position in the file
			// has no effect on parsing.
			if (!json.isNull(ENABLE_LIVE_EDIT_JSON_FIELD)) {
				final int enable_live_edit = json.optInt(ENABLE_LIVE_EDIT_JSON_FIELD);
				final Boolean enabled = enable_live_edit > 0 ? true : false;	
				gymSettings.setEnableLiveEdit(enabled);
			}
			
			if (!json.isNull(HIDE_SCHEDULE_FILTER)) {
				// Same positive-means-true conversion.
				final int hide_schedule_filter = json.optInt(HIDE_SCHEDULE_FILTER);
				final Boolean enabled = hide_schedule_filter > 0 ? true : false;	
				gymSettings.setHideScheduleFilter(enabled);
			}
			
			if (!json.isNull(DEFAULT_SCREEN_JSON_FIELD)) {
				final String default_screen = json.optString(DEFAULT_SCREEN_JSON_FIELD);
				// schedule is the fallback. The text "schedule" matches no branch below but still
				// ends here, as does any unknown or differently cased name such as "Promos".
				DefaultScreenEnum defaultScreen = DefaultScreenEnum.schedule;
				if("promos".equals(default_screen)){
					defaultScreen =  DefaultScreenEnum.promos;
				} else if("contact".equals(default_screen)) {
					defaultScreen = DefaultScreenEnum.contact;
				} else if("member_card".equals(default_screen)) {
					defaultScreen = DefaultScreenEnum.member_card;
				} else if("buy_services".equals(default_screen)) {
					defaultScreen = DefaultScreenEnum.buy_services;
				}
				// Set whenever the key is present, so an unknown name replaces any earlier screen
				// with schedule.
				gymSettings.setDefaultScreen(defaultScreen);
			}
			
			if (!json.isNull(HIDE_CANCELED_CLASSES_JSON_FIELD)) {
				// A positive value hides canceled classes; 0 shows them.
				final int hide_canceled_classes = json.optInt(HIDE_CANCELED_CLASSES_JSON_FIELD);
				final Boolean enabled = hide_canceled_classes > 0 ? true : false;	
				gymSettings.setHideCanceledClasses(enabled);
			}
			
			if (!json.isNull(HIDE_CLASS_ROOM_INFORMATION_JSON_FIELD)) {
				final int hide_class_room_information = json.optInt(HIDE_CLASS_ROOM_INFORMATION_JSON_FIELD);
				final Boolean enabled = hide_class_room_information > 0 ? true : false;	
				gymSettings.setHideClassRoomInformation(enabled);
			}
			
			if (!json.isNull(DISABLE_FORGOT_PASSWORD_JSON_FIELD)) {
				// With the value true, the forgot-password option is turned off.
				final int disable_forgot_password = json.optInt(DISABLE_FORGOT_PASSWORD_JSON_FIELD);
				final Boolean enabled = disable_forgot_password > 0 ? true : false;	
				gymSettings.setDisableForgotPassword(enabled);
			}
			
			if (!json.isNull(HIDE_APPOINTMENT_LENGTH_JSON_FIELD)) {
				final int hide_appointment_length = json.optInt(HIDE_APPOINTMENT_LENGTH_JSON_FIELD);
				final Boolean enabled = hide_appointment_length > 0 ? true : false;	
				gymSettings.setHideAppointmentLength(enabled);
			}
			
			if (!json.isNull(DISABLE_GPS_SIGNIN)) {
				// This flag is parsed separately from the two self-check-in numbers read next;
				// neither one changes the other.
				final int disable_gps_signin = json.optInt(DISABLE_GPS_SIGNIN);
				final Boolean enabled = disable_gps_signin > 0 ? true : false;	
				gymSettings.setDisableGPSSignIn(enabled);
			}
			
			if (!json.isNull(SELF_CHECKIN_ALARM_MIN)) {
				// Copied as an int with no unit conversion or bounds. A non-numeric value becomes
				// 0.
				final int self_checkin_alarm_min = json.optInt(SELF_CHECKIN_ALARM_MIN);				
				gymSettings.setSelfCheckinAlarmMin(self_checkin_alarm_min);
			}
			
			if (!json.isNull(SELF_CHECKIN_RADIUS)) {
				// The radius is stored as read. For example, 150 stays 150 and -5 stays -5, since
				// no validation happens here.
				final int self_checkin_radius = json.optInt(SELF_CHECKIN_RADIUS);				
				gymSettings.setSelfCheckinRadius(self_checkin_radius);
			}
			
			if (!json.isNull(HIDE_MEMBERSHIP_PROFILE_INFO)) {
				// Same flag rule; 1 hides the membership info.
				final int hide_membership_profile_info = json.optInt(HIDE_MEMBERSHIP_PROFILE_INFO);
				final Boolean enabled = hide_membership_profile_info > 0 ? true : false;	
				gymSettings.setHideMembershipProfileInfo(enabled);
			}
			
			if (!json.isNull(DISABLE_ADD_TO_CALENDAR)) {
				// A positive value disables add-to-calendar.
				final int disable_add_to_calendar = json.optInt(DISABLE_ADD_TO_CALENDAR);
				final Boolean enabled = disable_add_to_calendar > 0 ? true : false;					
				gymSettings.setDisableAddToCalendar(enabled);
			}
			
			if (!json.isNull(SHOW_CLASS_TYPE_IN_DETAIL)) {
				// The last key read. Any keys in the JSON that are not listed among the constants
				// are ignored.
				final int show_class_type_in_detail = json.optInt(SHOW_CLASS_TYPE_IN_DETAIL);
				final Boolean enabled = show_class_type_in_detail > 0 ? true : false;					
				gymSettings.setShowClassTypeInDetail(enabled);
			}
		}
		// Returns null only for null input; otherwise it returns the populated object, even when
		// the JSON held none of the known keys.
		return gymSettings;
	}
}
