package com.galrelor.domain;

/**
 * Whether the user can book an appointment type, and why not.
 */
public class AppointmentBookabilityStatus {
    public boolean IsBookable;
    public boolean RequiresPayment;
    public String Message;
}
