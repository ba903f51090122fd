/*
 * Builds the HTTP calls for enrollments: listing them by filters, fetching pricing options,
 * signing the user in, and searching qualified enrollments by program or product. Each method
 * hands an HTTP method, an ApiCallUtils URL, a response type, site-scoped token headers and the
 * listener pair to the shared MbDataService. Every method reads the current user's ID from MBAuth
 * without a null check, so a user must be present.
 */
package com.galrelor.data.services.http.services;

import android.support.annotation.Nullable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.galrelor.connect.utils.ApiCallUtils;
import com.galrelor.data.services.MBAuth;
import com.galrelor.data.services.http.GsonRequest;
import com.galrelor.domain.Enrollment;
import com.galrelor.domain.Location;
import com.galrelor.domain.PricingOption;
import com.galrelor.domain.apiModels.AddClientToClassModel;

import java.util.Calendar;
import java.util.List;

public class EnrollmentService {
    private MbDataService mbDataService;

    public EnrollmentService(MbDataService mbDataService) {
        this.mbDataService = mbDataService;
    }

    /**
     * Every nullable filter goes unchanged to getEnrollmentsUrl, which decides how an absent one
     * shapes the URL; siteId is used directly for headers rather than derived from a Location.
     */
    public GsonRequest<Enrollment[]> getSingleDayEnrollments(String siteId, int siteLocationId, @Nullable List<Integer> programIds, @Nullable Integer enrollmentId, @Nullable Calendar startRange, @Nullable Calendar endRange, @Nullable Integer count, Response.Listener<Enrollment[]> callback, Response.ErrorListener failureCallback) {
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getEnrollmentsUrl(MBAuth.getUser().getId(), programIds, enrollmentId, startRange, endRange, siteLocationId, count), Enrollment[].class, mbDataService.getBaseHeadersWithToken(siteId), callback, failureCallback);
    }

    /**
     * The enrollment ID and user ID build the URL, while the Location only supplies the site ID
     * for headers.
     */
    public void getPricingOptions(Enrollment enrollment, Location location, Response.Listener<PricingOption[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getPricingOptionsUrl(enrollment.getId(), MBAuth.getUser().getId()), PricingOption[].class, mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }

    /**
     * Posts the caller-built model to ApiCallUtils.addClientToClassUrl, with headers from the
     * Location's site ID; the returned request is discarded.
     */
    public void addClientToEnrollment(Location location, AddClientToClassModel model, Response.Listener<Void> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        mbDataService.wrapAsRequest(Request.Method.POST, ApiCallUtils.addClientToClassUrl(MBAuth.getUser().getId()), Void.class, mbDataService.getBaseHeadersWithToken(siteID), model, callback, failureCallback);
    }

    /**
     * Program IDs are primitive ints while product IDs are boxed Integers; the two nulls before
     * the user ID leave those URL slots unset.
     */
    public GsonRequest<Enrollment[]> getEnrollmentsBasedOnProgramId(Location location,
                                                                    Integer count,
                                                                    int[] programIds,
                                                                    Integer[] productIds,
                                                                    Integer classInstanceId, Response.Listener<Enrollment[]> callback, Response.ErrorListener failureCallback) {
        String siteID = String.valueOf(location.getSiteId());
        return mbDataService.wrapAsRequest(Request.Method.GET, ApiCallUtils.getQualifiedEnrollmentsUrl(location.getSiteLocationId(), count, programIds, productIds, classInstanceId, null, null, MBAuth.getUser().getId()), Enrollment[].class,
                mbDataService.getBaseHeadersWithToken(siteID), callback, failureCallback);
    }
}
