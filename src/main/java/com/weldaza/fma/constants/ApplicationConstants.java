package com.weldaza.fma.constants;

import com.weldaza.fma.util.PropertiesUtils;

/**
 * All fields are computed once, when this class is first initialized, so edits to the properties
 * file only take effect after the process restarts.
 */
public class ApplicationConstants {

    // Defaults
    public final static String DEFAULT_CLIENTS_WEB = "https://clients.studio-portal.example/ws.asp?studioid=%1$s";
    public final static String DEFAULT_PRIVACY_URL = "http://privacy-policy.truste.com/certified-policy/mobile/app/en/studioapp.example/index.html";

    // Login
    public static final int MIN_LOGIN_PASSWORD_LENGTH = 6;
    /**
     * (?i) makes the match case-insensitive. The domain needs at least one dot-terminated label
     * before the final label, and labels may not start or end with a hyphen, so "A.b@x-y.com"
     * matches while "a@b" and "a@-x.com" do not.
     */
    public static final String EMAIL_VALIDATION_PATTERN = "(?i)[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?";

    // Controlled by properties file
    public static final String OWNER_ID = PropertiesUtils.getStringProperty("fma.customizations.ownerId");
    public static final String WEB_PAYMENT_URL = PropertiesUtils.getStringProperty("mbo.application.web_payment");
    public static final String WEB_LOGOUT_URL = PropertiesUtils.getStringProperty("mbo.application.web_logout");
    public static final String PKV_API_URI = PropertiesUtils.getStringProperty("pkv.application.api_server");

    // Settings
    public static final String SETTINGS_CLIENTS_WEB = PropertiesUtils.getStringProperty("mbo.application.web", DEFAULT_CLIENTS_WEB);
    /**
     * The default here is null, so callers must handle a missing FAQ URL.
     */
    public static final String SETTINGS_FAQ_URL = PropertiesUtils.getStringProperty("fma.settings.faq", null);
    public static final String MINDBODY_LOGIN_TOS_URL = PropertiesUtils.getStringProperty("fma.settings.mb_login_tos", DEFAULT_PRIVACY_URL);

    // Third Party API Keys
    public static final String FLURRY_API_KEY = PropertiesUtils.getStringProperty("fma.flurry_key");
    public static final String GCM_PROJECT_ID = PropertiesUtils.getStringProperty("fma.gcm_project_id");

    // Customizations
    /**
     * Whether or not to show the contact's title.
     */
    public static final boolean CUSTOMIZATION_SHOW_CONTACT_TITLE = PropertiesUtils.getBooleanProperty("fma.customizations.showContactTitle");

    /**
     * Hides the calendar address.
     */
    public static final boolean CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS = PropertiesUtils.getBooleanProperty("fma.customizations.hideCalendarAddress");

    /**
     * When true, we'll allow for the sending of an email confirmation upon completing an appointment.
     */
    public static final boolean CUSTOMIZATION_APPOINTMENT_SEND_EMAIL = PropertiesUtils.getBooleanProperty("fma.customizations.sendEmailConfirmation");

    /**
     * When true, will also show enrollments that are not available.
     */
    public static final boolean CUSTOMIZATIONS_SHOW_UNAVAILABLE_ENROLLMENTS = PropertiesUtils.getBooleanProperty("fma.customizations.showUnavailableEnrollments");

    /**
     * When true, will disable all checkout buttons (book, pay, etc)
     */
    public static final boolean CUSTOMIZATIONS_DISABLE_CHECKOUT = PropertiesUtils.getBooleanProperty("fma.customizations.disableCheckout");

    /**
     * When true, will disable phone number formatting when editing phone.
     */
    public static final boolean CUSTOMIZATIONS_DISABLE_PHONE_FORMATTING = PropertiesUtils.getBooleanProperty("fma.customizations.disablePhoneFormatting");

    /**
     * Allows program IDs to be excluded from displaying.
     */
    public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS = PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDs").split(",");

    /**
     * Allows program IDs to be excluded from displaying on the Enrollment Tab.
     */
    public static final String[] CUSTOMIZATION_EXCLUDE_PROGRAM_IDS_ON_ENROLLMENT_TAB = PropertiesUtils.getStringProperty("fma.customizations.excludeProgramIDsOnEnrollmentTab").split(",");

    /**
     * Allows to include only items that containing the values specified.
     */
    public static final String[] CUSTOMIZATION_BUY_SERVICES_FILTER = PropertiesUtils.getStringProperty("fma.customizations.buyServicesFilter").toLowerCase().split(",");

    /**
     * The default of 0.9 applies when the property is absent.
     */
    public static final float CUSTOMIZATIONS_SCHEDULE_TIME_BOX_DARKENING = PropertiesUtils.getFloatProperty("fma.customizations.scheduleTimeBoxDarkening", 0.9F);

    public static final boolean IS_DEVELOPMENT = PropertiesUtils.getBooleanProperty("fma.development", false);

    public static final boolean CUSTOMIZATIONS_SHOW_SESSION_TYPE_NAME_IN_SCHEDULE = PropertiesUtils.getBooleanProperty("fma.customizations.showSessionTypeNameInSchedule");

    public static final boolean CUSTOMIZATIONS_SHOW_CREATE_ACCOUNT_ON_LOGIN_ERROR = PropertiesUtils.getBooleanProperty("fma.customizations.showCreateAccountOnLoginError");

    public static final boolean CUSTOMIZATIONS_DISABLE_COPPA_AGE_RESTRICTION = PropertiesUtils.getBooleanProperty("fma.customizations.disableCOPPAAgeRestriction");

    public static final boolean CUSTOMIZATIONS_USE_CUSTOM_SHARE_MESSAGE = PropertiesUtils.getBooleanProperty("fma.customizations.useCustomShareMessage");
}
