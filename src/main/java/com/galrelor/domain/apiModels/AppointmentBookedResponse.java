package com.galrelor.domain.apiModels;

/**
 * Reply to an appointment booking: the ids of the booked appointments.
 */
public class AppointmentBookedResponse {
    /**
     * Holds one id for each appointment the request booked.
     */
    public long[] AppointmentIds;
    public String Message;
}
