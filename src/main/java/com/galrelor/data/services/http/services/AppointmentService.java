package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.data.services.http.MBRequest;
import com.galrelor.domain.AppointmentBookabilityStatus;
import com.galrelor.domain.AppointmentStaffMember;
import com.galrelor.domain.AppointmentType;
import com.galrelor.domain.AppointmentTypeVisit;
import com.galrelor.domain.AppointmentVisit;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.ProductIdToApptTypeIdsResponse;
import com.galrelor.domain.ServiceCategory;
import com.galrelor.domain.TimeRange;
import com.galrelor.domain.apiModels.AppointmentBookedResponse;
import com.galrelor.domain.apiModels.AppointmentPaymentOption;
import com.galrelor.domain.apiModels.AppointmentTypesResponse;
import com.galrelor.domain.apiModels.AvailableBookingTimesResponse;
import com.galrelor.domain.apiModels.BookAppointmentModel;
import com.galrelor.domain.apiModels.StaffForAppointmentResponse;

import java.util.Calendar;

/**
 * Builds and sends appointment API requests through MbDataService; most calls send the site id
 * from the location in the token headers.
 */
public class AppointmentService
{
    private MbDataService mbDataService;
    /**
     * Context comes from the application singleton and is only passed along when booking.
     */
    private Context _context = Application.getInstance();

    public AppointmentService(MbDataService dataService)
    {
        this.mbDataService = dataService;
    }

    /**
     * Get the appointment types
     */
    public MBRequest<AppointmentTypesResponse> getAppointmentTypes(String siteID, Response.Listener<AppointmentTypesResponse> callback,
                                                                   Response.ErrorListener failureCallback)
    {
        // Unlike most methods here this returns the request, so the caller can cancel it.
        return mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentTypesUrl(),
                AppointmentTypesResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    /**
     * Get the staff member's that are able to perform a given appointment
     * @param appointmentType The type of Appointment
     * @param location The location that this Appointment would take place
     * @param callback The Call Back to invoke on success
     * @param failureCallback The Call Back to invoke on failure
     */
    public void getStaffForAppointment(AppointmentType appointmentType, Location location,
                                       Response.Listener<StaffForAppointmentResponse> callback,
                                       Response.ErrorListener failureCallback)
    {
        // The site id header is the location's site id; the URL uses the appointment type id
        // alone.
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getStaffForSpecificAppointment(appointmentType.getId()),
                StaffForAppointmentResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    public void getAppointmentTypesForStaff(AppointmentStaffMember staff, Location location,
                                              Response.Listener<StaffForAppointmentResponse> callback,
                                              Response.ErrorListener failureCallback)
    {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentTypesForStaff(staff.getId(), location.getSiteLocationId()),
                StaffForAppointmentResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    /**
     * Get a list of the staff members for the given appointment types.
     * @param appointmentTypes The list of Appointment Types
     * @param location The location that this Appointment would take place
     * @param callback The Call Back to invoke on success
     * @param failureCallback The Call Back to invoke on failure
     */
    public void getStaffForAppointments(AppointmentType[] appointmentTypes, Location location,
                                       Response.Listener<StaffForAppointmentResponse> callback,
                                       Response.ErrorListener failureCallback) {
        // Collects the type ids in the same order as the input; an empty array sends an empty id
        // list.
        int[] ids = new int[appointmentTypes.length];

        for (int j = 0; j < appointmentTypes.length; j++) {
            ids[j] = appointmentTypes[j].getId();
        }

        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getStaffForSpecificAppointment(ids),
                StaffForAppointmentResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    /**
     * Gets the list of services that are available for the given site
     * @param siteID The given site Id
     * @param callback The Call Back to invoke on success
     * @param failureCallback The Call Back to invoke on failure
     */
    public MBRequest<ServiceCategory[]> getServiceCategories(String siteID, Response.Listener<ServiceCategory[]> callback,
                                                             Response.ErrorListener failureCallback)
    {

        return mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getServiceCategoryUrl(),
                ServiceCategory[].class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    /**
     * Gets the Staff members available times given the type of appointment
     * @param location The location where the Appointment will be held
     * @param appointmentType The type of the Appointment
     * @param start The start time for the range of times that will be checked
     * @param end The end time for the range of times that will be checked
     * @param callback Callback to be initiated on success
     * @param failureCallback Callback to be initiated on failure
     */
    public void getAvailableBookingTimes(Location location, AppointmentType appointmentType,
                                         Calendar start, Calendar end,
                                         Response.Listener<AvailableBookingTimesResponse> callback,
                                         Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getBookableTimeRanges(location.getSiteLocationId(), appointmentType.getId(), start, end,
                        MBAuth.getUser().getId()),
                AvailableBookingTimesResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }
    /**
     * Same as the overload above, but limits the times to the given staff ids.
     */
    public void getAvailableBookingTimes(Location location, AppointmentType appointmentType, Calendar start, Calendar end,
                                         int[] staffIds, Response.Listener<AvailableBookingTimesResponse> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getBookableTimeRanges(location.getSiteLocationId(), appointmentType.getId(), start, end,
                        MBAuth.getUser().getId(), staffIds),
                AvailableBookingTimesResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    /**
     * Books the appointment with the given Staff Member at the given time
     * @param models An array of models containing the info needed to schedule the Appointment with the staff
     * @param location The location where the Appointment will take place
     * @param callback Callback to be initiated on success
     * @param failureCallback Callback to be initiated on failure
     */
    public void bookAppointment(BookAppointmentModel[] models, Location location,
                                Response.Listener<AppointmentBookedResponse> callback,
                                Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());

        // The booking is a POST whose body is built from the models, so it uses buildRequest and
        // wrapRequest rather than wrapAsRequest.
        GsonRequest<AppointmentBookedResponse> req = mbDataService.buildRequest(Request.Method.POST,
                ApiCallUtils.getBookAppointmentUrl(location.getSiteLocationId()),
                AppointmentBookedResponse.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                models, callback, failureCallback);

        // Queues the request with the application context.
        mbDataService.wrapRequest(req, _context);
    }

    /**
     * Returns the specified number of appointment type visits for the current user
     * @param limit The number of appointment types visits to return
     * @param isAscending Sort order of the appointment visits
     * @param startDatetTime Start date for the appointment visits
     * @param callback Callback to be initiated on success
     * @param failureCallback Callback to be initiated on failure
     */
    public void getAppointmentTypeVisits(int limit, boolean isAscending, Calendar startDatetTime,
                                     Response.Listener<AppointmentTypeVisit[]> callback,
                                     Response.ErrorListener failureCallback) {
        // No site id is passed, so the headers carry only the token for this user-level call.
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentVisits(MBAuth.getUser().getId(),
                    limit,
                    isAscending,
                    startDatetTime),
                AppointmentTypeVisit[].class,
                mbDataService.getBaseHeadersWithToken(),
                callback, failureCallback);
    }

    /**
     * Same endpoint as getAppointmentTypeVisits but parsed into AppointmentVisit.
     */
    @Deprecated
    public void getAppointmentVisits(int limit, boolean isAscending, Calendar startDatetTime,
                                     Response.Listener<AppointmentVisit[]> callback,
                                     Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentVisits(MBAuth.getUser().getId(),
                        limit,
                        isAscending,
                        startDatetTime),
                AppointmentVisit[].class,
                mbDataService.getBaseHeadersWithToken(),
                callback, failureCallback);
    }

    /**
     * Returns the bookability status of the given appointment type for the current logged in user
     * @param appointmentType The type of Appointment
     * @param location The location of the Appointment
     * @param callback    Callback to be initiated on success
     * @param failureCallback    Callback to be initiated on failure
     */
    public void getAppointmentBookabilityStatus(AppointmentType appointmentType, Location location,
                                                     Response.Listener<AppointmentBookabilityStatus> callback, Response.ErrorListener failureCallback)
    {
        String siteID = String.valueOf(location.getSiteId());

        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentAvailabilityBookingStatusUrl(appointmentType.getId(), MBAuth.getUser().getId()),
                AppointmentBookabilityStatus.class,
                mbDataService.getBaseHeadersWithToken(siteID),
                callback, failureCallback);
    }

    public void cancelAnAppointment(long appointmentId, Location location,
                                    Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        // Parses into Void, so the success callback is not given a body value.
        mbDataService.wrapAsRequest(Request.Method.DELETE,
                ApiCallUtils.getDeleteAppointmentUrl(MBAuth.getUser().getId(), appointmentId),
                Void.class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * The site id is given directly instead of coming from a Location.
     */
    public void getPricingOptions(String siteId, int sessionTypeId, Response.Listener<PricingOption[]> callback,
                                  Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentPricingOptionsUrl(sessionTypeId, MBAuth.getUser().getId()),
                PricingOption[].class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
    }

    /**
     * @param location The location of the Appointment
     * @param range The time range of the Appointment
     */
    public void getPaymentOptions(Location location, AppointmentType appointmentType, TimeRange range, Response.Listener<AppointmentPaymentOption> callback,
                                  Response.ErrorListener failureCallback) {

        String siteId = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentPaymentOptionsUrl(location.getSiteLocationId(), appointmentType.getId(), range),
                AppointmentPaymentOption.class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
    }

    /**
     * gets most popular session types at the given location
     * @param location The location of the session types
     * @param limit The number of session types to return
     */
    public Request<AppointmentType[]> getPopularServices(Location location, Integer limit,
                                         Response.Listener<AppointmentType[]> callback,
                                         Response.ErrorListener failureCallback) {

        String siteId = String.valueOf(location.getSiteId());
        Request<AppointmentType[]> req = mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getMostPopularSessionTypes(location.getSiteLocationId(), limit),
                AppointmentType[].class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
        return req;
    }

    /**
     * Uses only the location's ids; no user or type id is sent.
     */
    public void getStaffAvailableAppointmentTypesAtLocation(
            Location location, Response.Listener<StaffForAppointmentResponse> callback,
            Response.ErrorListener failureCallback) {
        String siteId = String.valueOf(location.getSiteId());

        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getStaffAvailableAppointmentTypesAtLocation(location.getSiteLocationId()),
                StaffForAppointmentResponse.class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
    }

    /**
     * Get Appointment Types by Id
     */
    public void getAppointmentTypesById(String siteId, int appointmentTypeId, Response.Listener<AppointmentTypesResponse> callback, Response.ErrorListener failureCallback) {

        // Fetches by one appointment type id through the intro offer URL.
        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentTypesForIntroOffer(appointmentTypeId),
                AppointmentTypesResponse.class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
    }
    /**
     * Maps catalog item ids to appointment type ids in one request.
     */
    public void getAppointmentTypesByCatalogItemIds(String siteId, int[] catalogItemIds, Response.Listener<ProductIdToApptTypeIdsResponse> callback, Response.ErrorListener failureCallback) {

        mbDataService.wrapAsRequest(Request.Method.GET,
                ApiCallUtils.getAppointmentTypesByProductIds(catalogItemIds),
                ProductIdToApptTypeIdsResponse.class,
                mbDataService.getBaseHeadersWithToken(siteId),
                callback, failureCallback);
    }
}
