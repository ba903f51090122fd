/*
 * Holds the shared MbDataService and the application context; MbDataService.loadReviewsService
 * creates one instance lazily and then reuses it.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.weldaza.fma.Application;

public class ReviewsService {

    private MbDataService mbDataService;
    private Context _context;

    public ReviewsService(final MbDataService mbDataService) {
        this._context = Application.getInstance();
        this.mbDataService = mbDataService;
    }
}
