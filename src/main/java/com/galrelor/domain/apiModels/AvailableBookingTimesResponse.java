package com.galrelor.domain.apiModels;

import com.galrelor.domain.TimeRange;

/**
 * Times at which an appointment type can be booked.
 */
public class AvailableBookingTimesResponse {
    /**
     * One entry for each span of time in which the type can be booked.
     */
    public TimeRange[] BookableTimeRanges;
}
