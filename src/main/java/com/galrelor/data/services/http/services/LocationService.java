/*
 * Holds the shared MbDataService and the application Context, but defines no request methods.
 */
package com.galrelor.data.services.http.services;

import android.content.Context;

import com.weldaza.fma.Application;

public class LocationService {
    private MbDataService mbDataService;

    private Context _context;

    public LocationService(MbDataService mbDataService) {
        _context = Application.getInstance();
        this.mbDataService = mbDataService;
    }
}
