/*
 * Builds the request URLs and OAuth token models the app uses for its HTTP calls, without making
 * any network call itself. Every URL method reads the single static endpoint field at the moment
 * it runs and joins one of its base strings (auth, connectServer, api, connect or payment)
 * directly to a fixed path and query, so a call to setEndpoint changes every URL built afterwards
 * but not strings already returned. Numeric ids mostly go through String.format with Locale.US,
 * which keeps digits plain ASCII with no grouping whatever the device locale. Calendars go through
 * the shared ISO date-time formatter, and search text and emails go through URLEncoder. Catalog
 * filters and repeated ids go through android.net.Uri's builder, and two builders read
 * search-tracking state from MbDataService to decide whether to add a searchId parameter.
 */
package com.galrelor.connect.utils;

import android.net.Uri;

import com.galrelor.connect.utils.time.DateFormatUtils;
import com.galrelor.connect.utils.time.FastDateFormat;
import com.galrelor.data.services.http.services.MbDataService;
import com.galrelor.domain.SubscriberTokenModel;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.TokenModel;
import com.galrelor.domain.apiModels.FacebookTokenModel;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * Everything here is static; the only mutable state is endpoint, which each URL method reads at
 * call time rather than caching.
 */
public class ApiCallUtils {

    /**
     * Grant type for every token model built here from a username and password, including the two
     * shared constants below; only the Facebook model uses a different one.
     */
    public static final String DEFAULT_GRANT_TYPE = "password";
    public static final String FACEBOOK_GRANT_TYPE = "facebooktoken";
    /**
     * Scope sent with every token model made here, the Facebook one included.
     */
    public static final String DEFAULT_SCOPE = "urn:mboframeworkapi";
    /**
     * Starts at PRODUCTION, and because setEndpoint drops null it can never become null, so the
     * URL methods dereference it without checks.
     */
    private static Endpoint endpoint = Endpoint.PRODUCTION;

    /**
     * Built once when the class loads from fixed strings plus DEFAULT_SCOPE and
     * DEFAULT_GRANT_TYPE, so every caller shares the same instance, unlike getUserTokenModel,
     * which makes a new model per call.
     */
    public static final TokenModel GENERIC_TOKEN_MODEL = new TokenModel("api_user", "API_USER_PASSWORD", DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);
    public static final TokenModel ENGAGE_TOKEN_MODEL = new TokenModel("engage_user", "ENGAGE_USER_PASSWORD", DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);

    /**
     * A null argument is ignored and leaves the current endpoint in place; any other value takes
     * effect for every URL built after this call.
     */
    public static void setEndpoint(Endpoint value) {
        if (value != null) {
            endpoint = value;
        }
    }

    public static Endpoint getEndpoint() {
        return endpoint;
    }

    /**
     * Caution, setUseDevelopment is deprecated, use setEndpoint instead.
     *
     * if you pass in 'false', you will revert to 'PRODUCTION'.
     */
    @Deprecated
    public static void setUseDevelopment(boolean use) {
        ApiCallUtils.setEndpoint(use ? Endpoint.DEVELOPMENT : Endpoint.PRODUCTION);
    }

    /**
     * Caution, getIsDevelopment() is deprecated, do not use this functionality.
     *
     * If the endpoint is anything except DEVELOPMENT, will return false.
     */
    @Deprecated
    public static boolean getIsDevelopment() {
        return endpoint == Endpoint.DEVELOPMENT;
    }

    /**
     * The only method that reads endpoint.auth; every other builder uses connectServer, api,
     * connect or payment.
     */
    public static String getGenerateTokenURL() {
        return endpoint.auth + "issue/oauth2/token";
    }

    /**
     * Fixed path with no parameters, joined by plain concatenation, so the base must already end
     * with the separator the path lacks.
     */
    public static String getCreateEngageUserURL() {
        return endpoint.connectServer + "rest/engage/create";
    }

    /**
     * Returns exactly the same string as getGetUserDataURL.
     */
    public static String getCreateUserURL() {
        return endpoint.connectServer + "rest/user";
    }

    public static String getGetUserDataURL() {
        return endpoint.connectServer + "rest/user";
    }

    /**
     * Here the base is passed as a %s argument rather than joined into the pattern, and %d takes
     * the long id directly, e.g. id 57 gives the connectServer base followed by
     * "rest/user/57/verify".
     */
    public static String resendUserVerificationEmailURL(long userId){
        return String.format(Locale.US, "%srest/user/%d/verify", endpoint.connectServer, userId);
    }

    public static String updateUserDataURL(long userId) {
        return String.format(Locale.US, "%srest/user/%d", endpoint.connectServer, userId);
    }

    /**
     * Same user path as updateUserDataURL with a trailing sync segment.
     */
    public static String getSyncUserURL(long userId) {
        return String.format(Locale.US, "%srest/user/%d/sync", endpoint.connectServer, userId);
    }

    public static TokenModel getUserTokenModel(String username, String password){
        return new TokenModel(username, password, DEFAULT_SCOPE, DEFAULT_GRANT_TYPE);
    }

    /**
     * Returns a SubscriberTokenModel through its parent type TokenModel; it carries the subscriber
     * id alongside the credentials, default scope and password grant type.
     */
    public static TokenModel getUserSubscriberTokenModel(String username, String password, String subscriberID) {
        return new SubscriberTokenModel(username, password, DEFAULT_SCOPE, DEFAULT_GRANT_TYPE, subscriberID);
    }

    /**
     * Pairs the Facebook token with the Facebook grant type and the shared scope; no username or
     * password is involved.
     */
    public static FacebookTokenModel getFacebookTokenModel(String facebookToken){
        return new FacebookTokenModel(facebookToken, DEFAULT_SCOPE, FACEBOOK_GRANT_TYPE);
    }

    /**
     * The includeOptedOut=true flag is fixed in the query and is always sent.
     */
    public static String getFavoriteBusinessesUrl(int id) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/favoritelocations?includeOptedOut=true", id);
    }

    /**
     * classId is a long formatted by %d, e.g. user 8 and class 1234567890123 give
     * "rest/user/8/isvisitcancellable/1234567890123".
     */
    public static String getVisitCancelStatusUrl(int userId, long classId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/isvisitcancellable/%d", userId, classId);
    }

    /**
     * Chooses between two patterns on rangeEnd alone: when it is null the endRange parameter is
     * left out entirely rather than sent empty. rangeStart is formatted in both branches, so it is
     * expected to be set. pageSize goes out as count without any range check.
     */
    public static String getBusinessClassesUrl(int businessId, int userId, Calendar rangeStart, Calendar rangeEnd, int pageSize) {
        return rangeEnd != null ? String.format(Locale.US,
                endpoint.connectServer + "rest/class?startRange=%s" +
                        "&endRange=%s" +
                        "&locationId=%d" +
                        "&userid=%d" +
                        "&count=%d",
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart),
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeEnd),
                businessId,
                userId,
                pageSize
        )
                : String.format(Locale.US,
                endpoint.connectServer + "rest/class?startRange=%s" +
                        "&locationId=%d" +
                        "&userid=%d" +
                        "&count=%d",
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart),
                businessId,
                userId,
                pageSize
        );
    }

    /**
     * Same as the five-argument overload except that count is fixed at 1000 instead of taken from
     * a page size.
     */
    public static String getBusinessClassesUrl(int businessId, int userId, Calendar rangeStart, Calendar rangeEnd) {
        return rangeEnd != null ? String.format(Locale.US,
                endpoint.connectServer + "rest/class?startRange=%s" +
                        "&endRange=%s" +
                        "&locationId=%d" +
                        "&userid=%d" +
                        "&count=1000",
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart),
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeEnd),
                businessId,
                userId
        )
                : String.format(Locale.US,
                endpoint.connectServer + "rest/class?startRange=%s" +
                        "&locationId=%d" +
                        "&userid=%d" +
                        "&count=1000",
                DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart),
                businessId,
                userId
        );
    }

    /**
     * The schedule id goes into the path and the user id into the userid query key.
     */
    public static String getClassInformationUrl(int classScheduleId, int userId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/class/%d?userid=%d", classScheduleId, userId);
    }

    public static String removeFavoriteLocationUrl(int userId, int masterLocationId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/favoritelocations/%d", userId, masterLocationId);
    }

    /**
     * Same path as removeFavoriteLocationUrl without the trailing location id.
     */
    public static String addFavoriteLocationUrl(int userId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/favoritelocations", userId);
    }

    /**
     * The path segment is "Location" with a capital L, as in the search URLs below.
     */
    public static String getLocationFromIdUrl(int locationId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/Location/%d", locationId);
    }

    /**
     * Encodes the address and the trimmed search text with URLEncoder, which turns spaces into '+'
     * and reserved characters into %XX escapes, e.g. "Main St" becomes "Main+St". If encoding
     * fails, the error is logged and null is returned, so callers must handle a null URL. UTF-8 is
     * a charset every Java platform must support, so that branch is not expected in practice.
     */
    public static String getSearchUrl(String address, int range, String search_term) {
        String url = null;
        try {
            StringBuilder baseUrl = new StringBuilder();
            baseUrl.append(
                    String.format(Locale.US, endpoint.connectServer + "rest/Location?address=%s&radius=%d",
                            URLEncoder.encode(address, "UTF-8"),
                            range
                    )
            );

            // trim() decides both whether the parameter is added and what is sent, so "  yoga "
            // becomes searchText=yoga and a null or blank term adds nothing.
            if (search_term != null && search_term.trim().length() != 0)
                baseUrl.append(String.format(Locale.US, "&searchText=%s", URLEncoder.encode(search_term.trim(), "UTF-8")));

            url = baseUrl.toString();
        } catch (UnsupportedEncodingException e) {
            Timber.e("Encoder exception occurred = " + e.getMessage());
        }

        return url;
    }

    /**
     * Positions the search by coordinates; %f with Locale.US always uses '.' and six decimals, so
     * latitude 40.7 becomes 40.700000 whatever the device locale. Search text and address are both
     * optional and appended in that order after radius.
     */
    public static String getSearchUrl(String address, double latitude, double longitude, int range, String search_term) {
        String url = null;
        try {
            StringBuilder baseUrl = new StringBuilder();
            baseUrl.append(
                    String.format(Locale.US, endpoint.connectServer + "rest/Location?latitude=%f&longitude=%f&radius=%d",
                            latitude,
                            longitude,
                            range
                    )
            );

            if (search_term != null && search_term.trim().length() != 0)
                baseUrl.append(String.format(Locale.US, "&searchText=%s", URLEncoder.encode(search_term.trim(), "UTF-8")));

            // The address is tested after trimming but encoded untrimmed, so any surrounding
            // spaces reach the URL as '+'.
            if (address != null && address.trim().length() != 0)
                baseUrl.append(String.format(Locale.US, "&address=%s", URLEncoder.encode(address, "UTF-8")));

            url = baseUrl.toString();
        } catch (UnsupportedEncodingException e) {
            Timber.e("Encoder exception occurred = " + e.getMessage());
        }
        return url;
    }

    public static String getBillingInfoUrl(long userId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/billinginfo", userId);
    }

    /**
     * Both ids are longs; the card id becomes a path segment after billinginfo.
     */
    public static String removeBillingInfoUrl(long userId, long cardId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/billinginfo/%d", userId, cardId);
    }

    /**
     * Query keys are classid and userid, both lower-case.
     */
    public static String getPricingOptionsUrl(int classId, long userId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/series?classid=%d&userid=%d", classId, userId);
    }

    /**
     * Reads the search-tracking id from MbDataService on each call. The searchId query is added
     * only when MbDataService reports it active and the id is not -1, e.g. active with id 42 and
     * user 5 gives "rest/user/5/visits?searchId=42"; otherwise the bare visits path is returned.
     */
    public static String addClientToClassUrl(long userId) {
        int searchId = MbDataService.getSearchId();
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits", userId)
                + (MbDataService.isSearchIdActive() && searchId != -1 ? "?searchId="+searchId : "");
    }

    /**
     * Same visits path with the class id as a final segment.
     */
    public static String removeClientFromClassUrl(long userId, long classId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits/%d", userId, classId);
    }

    public static String addClientToWaitlistUrl(long userid) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/waitlist", userid);
    }

    /**
     * Same waitlist path as addClientToWaitlistUrl with the waitlist entry id appended.
     */
    public static String removeClientFromWaitlistUrl(long userId, long waitlistId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/waitlist/%d", userId, waitlistId);
    }

    public static String getStudioPaymentMethods() {
        return String.format(Locale.US, "%srest/site/paymentmethods", endpoint.connectServer);
    }

    /**
     * Uses the lower-level rest/sale path on connectServer, not the Sales cart paths on the
     * connect base further down.
     */
    public static String checkoutUrl() {
        return endpoint.connectServer + "rest/sale/Checkout";
    }

    public static String splitCheckoutUrl() {
        return endpoint.connectServer + "rest/sale/seriescheckout";
    }

    public static String getProfileImageUrl(long userId){
        return String.format(Locale.US, "%srest/user/%d/profileimage", endpoint.connectServer, userId);
    }

    /**
     * Picks one of four forms: both bounds give startrange and endrange, start only gives
     * startrange, end only gives endrange, and neither returns an empty string rather than a URL,
     * so callers must check for "". The keys here are lower-case, unlike the startRange and
     * endRange used by the class queries.
     */
    public static String getScheduleUrl(long userId, Calendar rangeStart, Calendar rangeEnd) {
        FastDateFormat sdf = DateFormatUtils.ISO_DATETIME_FORMAT;
        return rangeEnd != null && rangeStart != null ? String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits?startrange=%s&endrange=%s", userId, sdf.format(rangeStart), sdf.format(rangeEnd))
                : rangeEnd == null && rangeStart != null ? String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits?startrange=%s", userId, sdf.format(rangeStart))
                : rangeEnd != null ? String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits?endrange=%s", userId, sdf.format(rangeEnd))
                : "";
    }

    /**
     * Uses the api base instead of connectServer; clientId is a long formatted by %d.
     */
    public static String requestPasswordChange(long clientId){
        return String.format(Locale.US, endpoint.api + "users/%d/RequestPasswordChange", clientId);
    }

    public static String doesUserExistUrl(String email) {
        try {
            return String.format(Locale.US, endpoint.api + "users?email=%s", URLEncoder.encode(email, "UTF-8"));
        } catch (UnsupportedEncodingException ex) {
            Timber.e(ex, ex.getMessage());
        }
        return null;
    }

    public static String getReviewsBySpecificIdUrl(long reviewId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/reviews/%d", reviewId);
    }

    /**
     * pageIndex and pageSize map to the pageindex and count keys; nothing checks their range, so
     * zero or negative values are sent as given.
     */
    public static String getReviewByLocationSetUrl(int masterlocationid, int pageIndex, int pageSize) {
        return String.format(Locale.US,
                endpoint.connectServer + "rest/reviews?masterlocationid=%d&pageindex=%d&count=%d",
                masterlocationid,
                pageIndex,
                pageSize
        );
    }

    public static String addReviewUrl(){
        return endpoint.connectServer + "rest/reviews";
    }

    public static String upvoteSpecificReviewUrl(long reviewId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/reviews/%d/upvote", reviewId);
    }

    public static String downvoteSpecificReviewUrl(long reviewId){
        return String.format(Locale.US, endpoint.connectServer + "rest/reviews/%d/downvote", reviewId);
    }

    /**
     * Builds the same string as getReviewsBySpecificIdUrl.
     */
    public static String deleteReviewUrl(long reviewId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/reviews/%d", reviewId);
    }

    public static String getUsersRelationToReviewUrl(long reviewId){
        return String.format(Locale.US, endpoint.connectServer + "rest/reviews/%d/status", reviewId);
    }

    /**
     * The path segment is lower-case "location" here, unlike the "Location" used by the search and
     * lookup URLs.
     */
    public static String getAggregateHeartRatingForLocationUrl(long locationId){
        return String.format(Locale.US, endpoint.connectServer + "rest/location/%d/reviewratings", locationId);
    }

    /**
     * Keeps a slash before the query ("reviews/?visitid="), unlike getAllMyReviewsUrl, which has
     * no query.
     */
    public static String getMyReviewBasedOffVisitIdUrl(long clientId, long visitId){
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/reviews/?visitid=%d", clientId, visitId);
    }

    public static String getAllMyReviewsUrl(long clientId){
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/reviews", clientId);
    }

    public static String signClientIntoClassUrl(long clientUserId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits/signin", clientUserId);
    }

    /**
     * Same visits path as addClientToClassUrl, but checkVerified=true is always added and no
     * searchId ever is.
     */
    public static String signUpClientIntoClassUrl(long clientUserId) {
        return String.format(Locale.US, endpoint.connectServer + "rest/user/%d/visits?checkVerified=true", clientUserId);
    }

    public static String getAppointmentTypesUrl() {
        return endpoint.api + "Consumer/Schedules/Appointments/AppointmentTypes";
    }

    /**
     * Places the staff id in the path; compare getStaffForSpecificAppointment, which puts the
     * appointment type in the query instead.
     */
    public static String getAppointmentsForStaffMemberUrl(int staffid) {
        return String.format(Locale.US,
                endpoint.api + "Consumer/Users/Staff/%d/StaffAvailableAppointmentTypes", staffid);
    }

    /**
     * Uri.Builder repeats the productIds key once per id, e.g. {3, 7} gives
     * "products?productIds=3&productIds=7". A null or empty array yields the bare path with no
     * query. appendQueryParameter encodes each value, though plain digits pass through unchanged.
     */
    public static String getAppointmentTypesByProductIds(int[] productIds){
        Uri uri = Uri.parse(String.format(Locale.US, "%srest/appointmenttype/products",endpoint.connectServer));
        Uri.Builder uriBuilder = uri.buildUpon();
        if(productIds!=null && productIds.length > 0){
            for (int id : productIds){
                uriBuilder = uriBuilder.appendQueryParameter("productIds",String.valueOf(id));
            }
        }
        return uriBuilder.build().toString();
    }

    /**
     * Single-id form; the array overload below sends the same key with a comma-separated list as
     * its value.
     */
    public static String getStaffForSpecificAppointment(int appointmentId) {
        return String.format(Locale.US,
                endpoint.api + "Consumer/Users/Staff/StaffAvailableAppointmentTypes?appointmentTypeId=%d",
                appointmentId);
    }

    public static String getStaffForSpecificAppointment(int[] appointmentId) {
        // Joins ids with commas and no spaces, adding a comma only between elements, so {3, 7, 9}
        // gives "3,7,9" and an empty array leaves the value empty. A null array throws when its
        // length is read.
        String ids = "";
        for(int i = 0; i < appointmentId.length; i++){
            ids += String.valueOf(appointmentId[i]);
            if(i < (appointmentId.length - 1)){
                ids += ",";
            }
        }
        return String.format(Locale.US,
                endpoint.api + "Consumer/Users/Staff/StaffAvailableAppointmentTypes?appointmentTypeId=%s",
                ids);
    }

    public static String getServiceCategoryUrl() {
        return endpoint.connectServer + "rest/servicecategory/fetchactive";
    }

    /**
     * Both calendars pass through the shared ISO formatter and are not URL-encoded; the resulting
     * query carries only the appointment type, start and end.
     */
    public static String getBookableTimeRanges(int studioId, int appointmentTypeId, Calendar startDateTime, Calendar endDateTime, int staffId){
        FastDateFormat toDateTimeFormat = DateFormatUtils.ISO_DATETIME_FORMAT;

        return String.format( Locale.US,
                endpoint.api + "Consumer/Schedules/Location/%d/Appointments/StaffBookableTimeRanges?appointmentTypeId=%d&start=%s&end=%s",
                studioId,
                appointmentTypeId,
                toDateTimeFormat.format(startDateTime),
                toDateTimeFormat.format(endDateTime));
    }


    /**
     * Appends one "&staffId=" pair per entry of staffList after end, e.g. {4, 9} adds
     * "&staffId=4&staffId=9", and an empty array adds nothing. The final %s receives this prebuilt
     * string. staffList must not be null, since the for-each loop dereferences it.
     */
    public static String getBookableTimeRanges(int studioId, int appointmentTypeId, Calendar startDateTime, Calendar endDateTime, int staffId, int[] staffList){
        FastDateFormat toDateTimeFormat = DateFormatUtils.ISO_DATETIME_FORMAT;
        StringBuilder staffArg = new StringBuilder();
        for (int i : staffList){
            staffArg.append("&staffId=").append(String.valueOf(i));
        }
        return String.format( Locale.US,
                endpoint.api + "Consumer/Schedules/Location/%d/Appointments/StaffBookableTimeRanges?appointmentTypeId=%d&start=%s&end=%s%s",
                studioId,
                appointmentTypeId,
                toDateTimeFormat.format(startDateTime),
                toDateTimeFormat.format(endDateTime),
                staffArg.toString());
    }

    /**
     * Follows the same searchId rule as addClientToClassUrl, but on the api base and keyed by
     * location.
     */
    public static String getBookAppointmentUrl(int studioId){
        int searchId = MbDataService.getSearchId();
        return String.format(Locale.US, endpoint.api + "Consumer/Schedules/Location/%d/Appointments",studioId)
                + (MbDataService.isSearchIdActive() && searchId != -1 ? "?searchId="+searchId : "");
    }

    /**
     * %b prints the boolean as true or false, and startDatetime goes through the ISO formatter, so
     * count 10 in ascending order gives "count=10&isAscending=true&startDateTime=" followed by the
     * formatted time.
     */
    public static String getAppointmentVisits (int clientId, int count, boolean isAscending, Calendar startDatetime)
    {
        FastDateFormat toDateTimeFormat = DateFormatUtils.ISO_DATETIME_FORMAT;

        return String.format (Locale.US,
                "%srest/user/%d/appointmentVisits?count=%d&isAscending=%b&startDateTime=%s",
                endpoint.connectServer,
                clientId, count, isAscending,
                toDateTimeFormat.format(startDatetime)
        );
    }

    /**
     * Extends the appointment-visit query with two more %b flags; all three booleans are always
     * sent, never omitted.
     */
    public static String getClassVisits (int clientId, int count, boolean isAscending, Calendar startDatetime, boolean includeWaitlisted, boolean includeEnrollments)
    {
        FastDateFormat toDateTimeFormat = DateFormatUtils.ISO_DATETIME_FORMAT;

        return String.format (Locale.US,
                "%srest/user/%d/classVisits?count=%d&isAscending=%b&startDateTime=%s&includeWaitlisted=%b&includeEnrollments=%b",
                endpoint.connectServer,
                clientId, count, isAscending,
                toDateTimeFormat.format(startDatetime),
                includeWaitlisted,
                includeEnrollments
        );
    }

    /**
     * Uses the api base with a capitalised Users/ClientSeries path and the client id as a query
     * value.
     */
    public static String getRemainingClientSeriesUrl(int clientId){
        return String.format(Locale.US, endpoint.api + "Users/ClientSeries?clientId=%d", clientId);
    }

    /**
     * The key is sessiontypeid in lower case while userId keeps its capital I.
     */
    public static String getAppointmentPricingOptionsUrl(int sessionTypeId, int userId){
        return String.format(Locale.US, "%srest/series/appointment?sessiontypeid=%d&userId=%d", endpoint.connectServer,
                sessionTypeId, userId);
    }

    public static String getAppointmentAvailabilityBookingStatusUrl(int sessionTypeId, int userId){
        return String.format(Locale.US, "%srest/appointmenttype/%d/BookabilityStatus?userId=%d", endpoint.connectServer,
                sessionTypeId, userId);
    }

    public static String getUserSitesUrl(int userId){
        return String.format(Locale.US, "%srest/user/%d/sites", endpoint.connectServer, userId);
    }

    /**
     * Keeps a slash before the query ("PaymentStatus/?userid=").
     */
    public static String getClassPaymentStatusUrl(int classId, int userId){
        return String.format(Locale.US, "%srest/class/%d/PaymentStatus/?userid=%d", endpoint.connectServer, classId, userId);
    }

    /**
     * Start and end come from TimeRange's getters and are inserted through %s as their string
     * form, not through the ISO formatter or URL encoding used elsewhere, so whatever those
     * getters return appears verbatim.
     */
    public static String getAppointmentPaymentOptionsUrl(int studioId, int appointmentTypeId, TimeRange timeRange){
        return String.format(Locale.US,
                endpoint.api + "consumer/sales/user/location/%d/servicepaymentoptions?appointmentTypeId=%d&start=%s&end=%s",
                studioId, appointmentTypeId, timeRange.getStart(), timeRange.getEnd());
    }

    public static String getCountryList(){
        return String.format(Locale.US, "%srest/worldregions/country", endpoint.connectServer);
    }

    /**
     * The country id forms a path segment between country and province.
     */
    public static String getProvinces(int countryId){
        return String.format(Locale.US, "%srest/worldregions/country/%d/province", endpoint.connectServer, countryId);
    }

    /**
     * Ends with a trailing slash after the appointment id, which is a long.
     */
    public static String getDeleteAppointmentUrl(int userId, long Id) {
        return String.format(Locale.US, "%srest/user/%d/CancelAppointmentVisit/%d/",  endpoint.connectServer, userId, Id);
    }

    /**
     * count is an Integer, so null means "omit" and only a non-null count adds the parameter, e.g.
     * location 12 with count 5 gives "IntroOffers?locationId=12&count=5".
     */
    public static String getIntroOffersBasedOnLocationIdUrl(int locationId, Integer count){
        StringBuilder url = new StringBuilder();
        url.append(String.format(Locale.US,"%srest/Series/IntroOffers?locationId=%d", endpoint.connectServer, locationId));
        if(count!=null){
            url.append(String.format(Locale.US,"&count=%d",count));
        }
        return url.toString();
    }

    /**
     * Same optional-count rule as getIntroOffersBasedOnLocationIdUrl.
     */
    public static String getMostPopularSessionTypes(int locationId, Integer count){
        StringBuilder url = new StringBuilder();
        url.append(String.format(Locale.US,"%srest/AppointmentType/MostPopular?locationId=%d", endpoint.connectServer, locationId));
        if(count!=null){
            url.append(String.format(Locale.US,"&count=%d",count));
        }
        return url.toString();
    }

    /**
     * Builds the query piece by piece, with every piece starting with '&' after a base that
     * already ends in '?', so location 5 and user 8 give "rest/class?&locationId=5&userid=8", and
     * no filters leave the URL ending in '?'. Null or 0 locationId, userId of 0 or below and null
     * or non-positive pageSize are all left out. classInstanceId is sent whenever non-null, even
     * 0, and each program id becomes its own ProgramIds pair.
     */
    public static String getQualifiedClassesUrl(Integer locationId, Integer pageSize, int[] programIds, Integer classInstanceId,
                                            Calendar rangeStart, Calendar rangeEnd, int userId) {
        StringBuilder url = new StringBuilder();
        url.append(String.format(Locale.US, "%srest/class?", endpoint.connectServer));

        if (locationId != null && locationId != 0)
            url.append(String.format(Locale.US, "&locationId=%d", locationId));

        if (userId > 0)
            url.append(String.format(Locale.US, "&userid=%d", userId));

        if (pageSize != null && pageSize > 0)
            url.append(String.format(Locale.US, "&count=%d", pageSize));

        if(programIds!=null && programIds.length > 0) {
            for (int id : programIds) {
                url.append(String.format(Locale.US, "&ProgramIds=%d", id));
            }
        }

        if (classInstanceId != null)
            url.append(String.format(Locale.US, "&Id=%d", classInstanceId));

        if (rangeStart != null)
            url.append("&startRange=").append(DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart));

        if (rangeEnd != null)
            url.append("&endRange=").append(DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeEnd));

        return url.toString();
    }

    /**
     * Unlike the class query, locationId and userId are primitives that are always sent, so the
     * optional pieces follow a real first pair. Program ids and product ids each repeat their key
     * once per element. productIds holds Integer objects unboxed in the loop, so a null element
     * throws NullPointerException.
     */
    public static String getQualifiedEnrollmentsUrl(int locationId, Integer pageSize, int[] programIds,
                                                    Integer[] productIds, Integer enrollmentId,
                                                    Calendar rangeStart, Calendar rangeEnd, int userId) {
        StringBuilder url = new StringBuilder();
        url.append(String.format(Locale.US, "%srest/enrollment?locationId=%d&userid=%d", endpoint.connectServer, locationId, userId));

        if (pageSize != null && pageSize > 0)
            url.append(String.format(Locale.US, "&count=%d", pageSize));

        if(programIds!=null && programIds.length > 0){
            for(int id : programIds){
                url.append("&ProgramIds=").append(id);
            }
        }

        if(productIds!=null && productIds.length > 0){
            for(int id : productIds){
                url.append("&ProductIds=").append(id);
            }
        }

        if (enrollmentId != null)
            url.append("&Id=").append(enrollmentId);

        if (rangeStart != null)
            url.append("&startRange=").append(DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart));

        if (rangeEnd != null)
            url.append("&endRange=").append(DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeEnd));

        return url.toString();
    }

    /**
     * Staff and location both go into the query on the api base.
     */
    public static String getAppointmentTypesForStaff(int staffId, int locationId){
        return String.format(Locale.US,endpoint.api + "Consumer/Users/Staff/StaffAvailableAppointmentTypes?staffid=%d&locationId=%d",
                staffId, locationId);
    }

    public static String getAppointmentTypesForIntroOffer(int locationId){
        return String.format(Locale.US, endpoint.api + "Consumer/Schedules/Appointments/AppointmentTypes/%d", locationId);
    }

    /**
     * Has a slash before the query ("StaffAvailableAppointmentTypes/?locationId="), unlike
     * getAppointmentTypesForStaff.
     */
    public static String getStaffAvailableAppointmentTypesAtLocation(int studioId){
        return String.format(Locale.US,endpoint.api + "Consumer/Users/Staff/StaffAvailableAppointmentTypes/?locationId=%d",studioId);
    }

    /**
     * Trailing slash and no parameters.
     */
    public static String getAllLocationsForStudio(){
        return String.format(Locale.US, "%srest/Location/", endpoint.connectServer);
    }

    /**
     * programIds is a List of Integer unboxed in the loop, so a null element throws. Each other
     * filter is added only when non-null, and zero values are sent as given. The single-enrollment
     * key here is lower-case id, while getQualifiedEnrollmentsUrl uses Id.
     */
    public static String getEnrollmentsUrl(int userId, List<Integer> programIds, Integer enrollmentId,
                                           Calendar rangeStart, Calendar rangeEnd, Integer locationId, Integer count){
        StringBuilder url = new StringBuilder();
        url.append(String.format(Locale.US, "%srest/enrollment?userId=%d", endpoint.connectServer, userId));
        if (programIds != null && programIds.size() > 0) {
            for (int id : programIds) {
                url.append(String.format(Locale.US, "&ProgramIds=%d", id));
            }
        }

        if (enrollmentId != null){
            url.append(String.format(Locale.US, "&id=%d", enrollmentId));
        }

        if (rangeStart != null){
            url.append(String.format(Locale.US, "&startRange=%s", DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeStart)));
        }

        if (rangeEnd != null){
            url.append(String.format(Locale.US, "&endRange=%s", DateFormatUtils.ISO_DATETIME_FORMAT.format(rangeEnd)));
        }

        if (locationId != null){
            url.append(String.format(Locale.US, "&locationId=%d",locationId));
        }
        if (count != null){
            url.append(String.format(Locale.US, "&count=%d",count));
        }

        return url.toString();
    }

    public static String getCreateUserViaThirdPartyProviderUrl(){
        return endpoint.connectServer + "rest/ThirdPartyProviderLink/SignUp";
    }

    public static String getLinkUserViaThirdPartyProviderUrl(){
        return endpoint.connectServer + "rest/ThirdPartyProviderLink";
    }
    public static String getLiabilityReleaseUrl() {
        return endpoint.api + "Settings/LiabilityRelease";
    }

    public static String getUploadLiabilityUrl() {
        return endpoint.api + "Documents/LiabilityRelease";
    }

    /**
     * Starts from an empty string and appends once, so the result equals the formatted string. The
     * gift card number is inserted as given, without URL encoding.
     */
    public static String getGiftCardBalanceUrl(String giftCardNumber) {
        String url = "";

        url +=
                String.format(Locale.US,
                        "%srest/giftcard/Balance?giftCardExternalID=%s",
                        endpoint.connectServer,
                        giftCardNumber);

        return url;
    }

    /**
     * The filter always starts with the gift-card type clause and ORs in one ItemId clause per id,
     * e.g. {12, 15} gives "ItemType eq 'GiftCard' or ItemId eq 12 or ItemId eq 15". With null or
     * no ids the filter is the type clause alone. Uri.Builder encodes the spaces and quotes in
     * that value, and $count=true is always added.
     */
    public static String getCreateSearchGiftcardAndDealsCatalogUrl(int siteID, int[] catalogItemIds) {
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search", endpoint.connect, siteID));
        StringBuilder filterStringBuilder = new StringBuilder();
        filterStringBuilder.append("ItemType eq 'GiftCard'");
        if(catalogItemIds !=  null && catalogItemIds.length > 0) {
            for (int i : catalogItemIds) {
                filterStringBuilder.append(" or ItemId eq ").append(i);
            }
        }
        return uri.buildUpon()
                .appendQueryParameter("$filter", filterStringBuilder.toString())
                .appendQueryParameter("$count", "true")
                .build().toString();
    }

    /**
     * The first id is written without " or " and each later id with it, so {2, 5} gives
     * "ServiceCategoryId eq 2 or ServiceCategoryId eq 5". With a null or empty array no $filter is
     * sent at all, only $count=true.
     */
    public static String getCreateSearchServiceCategoryCatalogUrl(int siteID, int[] serviceCategoryIds) {
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search", endpoint.connect, siteID));
        Uri.Builder uriBuilder = uri.buildUpon();
        if (serviceCategoryIds !=null && serviceCategoryIds.length > 0){
            StringBuilder filterStringBuilder = new StringBuilder();
            filterStringBuilder.append("ServiceCategoryId eq ").append(serviceCategoryIds[0]);
            for(int i = 1; i < serviceCategoryIds.length ; i++){
                filterStringBuilder.append(" or ServiceCategoryId eq ").append(serviceCategoryIds[i]);
            }
            uriBuilder = uriBuilder.appendQueryParameter("$filter", filterStringBuilder.toString());
        }
        return uriBuilder
                .appendQueryParameter("$count", "true")
                .build().toString();
    }

    /**
     * Same filter construction as getCreateSearchServiceCategoryCatalogUrl, on AppointmentTypeId.
     */
    public static String getCreateSearchAppointmentTypeCatalogUrl(int siteID, int[] appointmentTypeIds) {
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search", endpoint.connect, siteID));
        Uri.Builder uriBuilder = uri.buildUpon();
        if (appointmentTypeIds !=null && appointmentTypeIds.length > 0){
            StringBuilder filterStringBuilder = new StringBuilder();
            filterStringBuilder.append("AppointmentTypeId eq ").append(appointmentTypeIds[0]);
            for(int i = 1; i < appointmentTypeIds.length ; i++){
                filterStringBuilder.append(" or AppointmentTypeId eq ").append(appointmentTypeIds[i]);
            }
            uriBuilder = uriBuilder.appendQueryParameter("$filter", filterStringBuilder.toString());
        }
        return uriBuilder
                .appendQueryParameter("$count", "true")
                .build().toString();
    }

    /**
     * serviceCategoryId is a String placed into the path through %s and is not encoded; only
     * $count=true goes through the builder.
     */
    public static String getCreateSearchCatalogUrl(int siteID, String serviceCategoryId, int itemId){
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search/Services/%s/%d/PaymentMethods", endpoint.connect, siteID, serviceCategoryId, itemId));

        return uri.buildUpon().appendQueryParameter("$count","true")
                .build().toString();
    }

    public static String getCreateSearchApptCatalogUrl(int siteId){
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search/Services/Appointments/PaymentMethods", endpoint.connect, siteId));
        return uri.buildUpon().appendQueryParameter("$count","true")
                .build().toString();
    }

    /**
     * The $skip=0&$top=40 query is written into the string, so this always asks for the first 40
     * results; Uri.parse followed by toString hands back the text unchanged, and Id is not
     * encoded.
     */
    public static String getCatalogRetrievalUrl(int siteID, String Id) {
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search/%s?$skip=0&$top=40", endpoint.connect, siteID, Id));

        return uri.toString();
    }

    /**
     * Same paging as getCatalogRetrievalUrl under the Services segment.
     */
    public static String getServiceCatalogRetrievalUrl(int siteID, String Id) {
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/Search/Services/%s?$skip=0&$top=40", endpoint.connect, siteID, Id));

        return uri.toString();
    }

    public static String getCatalogItemByIdUrl(int siteID, int itemId){
        Uri uri = Uri.parse(String.format(Locale.US, "%sSales/%d/Catalog/CatalogItem/%d", endpoint.connect, siteID, itemId));

        return uri.toString();
    }

    /**
     * Cart methods use the connect base and place the site id right after Sales.
     */
    public static String getAddCartItemUrl(int siteID) {
        return String.format(Locale.US, "%sSales/%d/Carts/Items", endpoint.connect, siteID);
    }

    /**
     * productID is a String inserted as given as the last path segment.
     */
    public static String getCartItemModificationUrl(int siteID, String productID) {
        return String.format(Locale.US, "%sSales/%d/Carts/Items/%s", endpoint.connect, siteID, productID);
    }

    public static String getAddPaymentToCartUrl(int siteID) {
        return String.format(Locale.US, "%sSales/%d/Carts/Payments", endpoint.connect, siteID);
    }

    /**
     * Arguments arrive as (paymentItemId, siteID) but the path puts siteID first; both go through
     * matching format specifiers, so swapped arguments at a call site still build a string.
     */
    public static String getRemovePaymentFromCartUrl(String paymentItemId, int siteID) {
        return String.format(Locale.US, "%sSales/%d/Carts/Payments/%s", endpoint.connect, siteID, paymentItemId);
    }

    public static String getDeleteCartUrl(int siteID) {
        return String.format(Locale.US, "%sSales/%d/Carts", endpoint.connect, siteID);
    }

    public static String getCheckoutUrl(int siteID) {
        return String.format(Locale.US, "%sSales/%d/Carts/Checkout", endpoint.connect, siteID);
    }

    /**
     * Payment methods use the payment base with a Connect segment; this one is the only payment
     * URL without a site id.
     */
    public static String getAllPosPaymentMethods(){
        return String.format(Locale.US, "%sConnect/PaymentMethods/Stored",  endpoint.payment);
    }
    public static String getPosPaymentMethods(int studioId){
        return String.format(Locale.US, "%sConnect/%d/PaymentMethods",endpoint.payment,studioId);
    }

    /**
     * The site id sits between Connect and SecurePayments.
     */
    public static String getTemporaryStoreUrl(int siteId){
        return String.format(Locale.US,"%sConnect/%d/SecurePayments/CreditCards/TemporaryStore",
                endpoint.payment,siteId);
    }

    /**
     * Parameters come in (giftCardNumber, siteId) order while the path puts siteId first; siteId
     * is a String here and is inserted with %s.
     */
    public static String getGiftCardPaymentMethodUrl(String giftCardNumber, String siteId){
        return String.format(Locale.US, "%sConnect/%s/PaymentMethods/GiftCard/%s",
                endpoint.payment, siteId, giftCardNumber);
    }

    public static String connectEventURL() {
        return String.format(Locale.US, "%srest/connectevent", endpoint.connectServer);
    }

    /**
     * guid is inserted as given with %s and is not encoded.
     */
    public static String getUserActionLinkUrl(String guid) {
        return String.format(Locale.US, "%srest/UserActionLink/%s/Fetch", endpoint.connectServer, guid);
    }

    /**
     * Same UserActionLink path and guid handling as getUserActionLinkUrl, ending in
     * CreateUserSiteLink instead of Fetch.
     */
    public static String postUserSiteUrl(String guid){
        return String.format(Locale.US, "%srest/UserActionLink/%s/CreateUserSiteLink", endpoint.connectServer, guid);
    }

    /**
     * Product and platform are fixed query values, and the path keeps a slash before the query.
     */
    public static String getMobileAppVersionsUrl() {
        return endpoint.api + "mobileappversions/?product=connect&platform=android";
    }
}
