/*
 * Builds the HTTP calls for class sign-up, waitlists, checkout, schedules, visits, payment status,
 * intro offers and class searches. Each call chooses an HTTP method, a URL from ApiCallUtils, a
 * response type and token headers from the shared MbDataService. Most calls go through
 * mbDataService.wrapAsRequest with the listener pair. Checkout and split checkout instead build
 * the request with buildRequest, switch off caching, and pass it to wrapRequest with the
 * application Context held here. Most URLs embed the current user's ID from MBAuth. The header set
 * is picked by a site ID string, often derived from a Location.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.weldaza.fma.Application;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.ClassPaymentStatus;
import com.galrelor.domain.ClassTypeObject;
import com.galrelor.domain.ClassTypeVisit;
import com.galrelor.domain.FavoriteClass;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.Visit;
import com.galrelor.domain.apiModels.AddClientToClassModel;
import com.galrelor.domain.apiModels.CheckoutModel;
import com.galrelor.domain.checkout.SplitCheckoutModel;

import java.util.Calendar;

/**
 * Its fields are set once in the constructor and never reassigned, so each method builds a new
 * request purely from its arguments and the current MBAuth user.
 */
public class ClassService {
    private MbDataService mbDataService;
    /**
     * Application-wide context captured at construction; only checkout and splitCheckout use it,
     * handing it to wrapRequest.
     */
    private Context _context;

    public ClassService(MbDataService mbDataService) {
        _context = Application.getInstance();
        this.mbDataService = mbDataService;
    }

    /**
     * Posts a body holding only the class ID to the user's waitlist URL, with headers chosen by
     * siteID. The request is returned so the caller can keep a handle to it.
     */
    public GsonRequest<Void> addClientToWaitlist(String siteID, long classId, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        AddClientToClassModel model = new AddClientToClassModel(classId);
        // MBAuth.getUser() is dereferenced without a check, so a user must be present or this
        // throws NullPointerException; the same holds for every call here without the null guard.
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.addClientToWaitlistUrl(MBAuth.getUser().getId()), Void.class, mbDataService.getBaseHeadersWithToken(siteID), model, callback, failureCallback);
    }

    /**
     * A DELETE with no body, so the wrapAsRequest overload without a model is used; the entry is
     * named by waitlistID in the URL, not by class ID.
     */
    public GsonRequest<Void> removeClientFromWaitlist(int waitlistID, String siteID, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.removeClientFromWaitlistUrl(MBAuth.getUser().getId(), waitlistID), Void.class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Assembled with buildRequest rather than wrapAsRequest so caching can be switched off before
     * wrapRequest takes it; nothing is returned, so results reach the caller only through the
     * listeners.
     */
    public void checkout(String siteId, CheckoutModel model, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        GsonRequest<Void> req = mbDataService.buildRequest(Request.Method.POST, ApiCallUtils.checkoutUrl(), Void.class, mbDataService.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
        // Marks the request as not cacheable in Volley, so a reply to one checkout is not stored
        // for reuse.
        req.setShouldCache(false);
        mbDataService.wrapRequest(req, _context);
    }

    /**
     * Same flow as checkout, differing only in the URL and the SplitCheckoutModel body.
     */
    public void splitCheckout(String siteId, SplitCheckoutModel model, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        GsonRequest<Void> req = mbDataService.buildRequest(Request.Method.POST, ApiCallUtils.splitCheckoutUrl(), Void.class, mbDataService.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
        req.setShouldCache(false);
        mbDataService.wrapRequest(req, _context);
    }

    /**
     * Uses the header overload without a site ID and discards the request that wrapAsRequest
     * returns; visits between startRange and endRange arrive as a Visit array.
     */
    public void getClientSchedule(Calendar startRange, Calendar endRange, Response.Listener<Visit[]> callback, Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getScheduleUrl(MBAuth.getUser().getId(), startRange, endRange),
                Visit[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Builds exactly the same URL as getClassVisits from the same arguments; the only difference
     * is that the reply is parsed into ClassTypeVisit objects instead of Visit.
     */
    public void getClassTypeVisits(int count, boolean isAscending, Calendar startRange, boolean includeWaitlist, boolean includeEnrollments, Response.Listener<ClassTypeVisit[]> callback, Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassVisits(MBAuth.getUser().getId(), count, isAscending, startRange, includeWaitlist, includeEnrollments),
                ClassTypeVisit[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Both this and getClassTypeVisits pass identical parameters to ApiCallUtils.getClassVisits,
     * so a change to one URL argument list affects what both fetch.
     */
    @Deprecated
    public void getClassVisits(int count, boolean isAscending, Calendar startRange, boolean includeWaitlist, boolean includeEnrollments, Response.Listener<Visit[]> callback, Response.ErrorListener failureCallback) {
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassVisits(MBAuth.getUser().getId(), count, isAscending, startRange, includeWaitlist, includeEnrollments),
                Visit[].class, mbDataService.getBaseHeadersWithToken(), callback, failureCallback);
    }

    /**
     * Same shape as addClientToWaitlist: a model carrying only classId is posted, but to the
     * sign-up URL.
     */
    public GsonRequest<Void> addClientToClass(String siteId, long classId, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        AddClientToClassModel model = new AddClientToClassModel(classId);
        return mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.signUpClientIntoClassUrl(MBAuth.getUser().getId()), Void.class, mbDataService.getBaseHeadersWithToken(siteId), model, callback, failureCallback);
    }

    /**
     * The site comes from the class's own location, so classTypeObject and getLocation() must be
     * non-null; a getSiteId() of 42 gives the header lookup "42".
     */
    public GsonRequest<ClassPaymentStatus> getPaymentStatus(ClassTypeObject classTypeObject, Response.Listener<ClassPaymentStatus> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(classTypeObject.getLocation().getSiteId());
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getClassPaymentStatusUrl(classTypeObject.getId(), MBAuth.getUser().getId()), ClassPaymentStatus.class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * The only request in this class whose URL carries no user ID; the site location ID builds the
     * URL while the site ID picks the headers.
     */
    public void getIntroOffersBasedOnLocationId(Location location, Integer count, Response.Listener<PricingOption[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getIntroOffersBasedOnLocationIdUrl(location.getSiteLocationId(), count), PricingOption[].class,
                mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Searches qualified classes by program, with count and class instance ID passed through and
     * both date slots null.
     */
    public GsonRequest<FavoriteClass[]> getClassesBasedOnProgramId(Location location,
                                                                   Integer count,
                                                                   int[] programIds,
                                                                   Integer classInstanceId, Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        // Unlike most methods here, a missing user is tolerated: 0 goes into the URL instead of a
        // NullPointerException being thrown.
        int userId = MBAuth.getUser() != null ? MBAuth.getUser().getId() : 0;
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(location.getSiteLocationId(), count, programIds, classInstanceId, null, null, userId), FavoriteClass[].class,
                mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Same URL builder as above, filtered by startDate and endDate; the count and class-instance
     * slots are sent as null.
     */
    public GsonRequest<FavoriteClass[]> getClassesByProgramId(Location location,
                                                              Calendar startDate, Calendar endDate, int[] programIds, Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        int userId = MBAuth.getUser() != null ? MBAuth.getUser().getId() : 0;
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(location.getSiteLocationId(), null, programIds, null, startDate, endDate, userId), FavoriteClass[].class,
                mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Looks up by classId alone, with location, count, programs and dates all null, so siteID only
     * selects headers. The reply is still an array.
     */
    public GsonRequest<FavoriteClass[]> getClassesById(String siteID, int classId, Response.Listener<FavoriteClass[]> callback, Response.ErrorListener failureCallback) {
        int userId = MBAuth.getUser() != null ? MBAuth.getUser().getId() : 0;
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedClassesUrl(null, null, null, classId, null, null, userId), FavoriteClass[].class,
                mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }


    /**
     * The booking is named by visitId in the URL, unlike addClientToClass, which posts a class ID.
     */
    public GsonRequest<Void> removeClientFromClasses(String siteID, long visitId, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.DELETE, ApiCallUtils.removeClientFromClassUrl(MBAuth.getUser().getId(), visitId), Void.class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

}
