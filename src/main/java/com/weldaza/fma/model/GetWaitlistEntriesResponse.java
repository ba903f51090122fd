/*
 * Holds the waitlist entries of a reply on top of the shared fields of BaseMindBodyResponse, and
 * prints both in toString.
 */
package com.weldaza.fma.model;

import java.util.List;

public class GetWaitlistEntriesResponse extends BaseMindBodyResponse {
    private List<WaitlistEntry> waitlistEntries;

    public List<WaitlistEntry> getWaitlistEntries() {
        return waitlistEntries;
    }

    public void setWaitlistEntries(List<WaitlistEntry> waitlistEntries) {
        this.waitlistEntries = waitlistEntries;
    }

    @Override
    public String toString() {
        // super.toString() adds the base reply's fields, and a null list prints as null.
        return "GetWaitlistEntriesResponse [waitlistEntries=" + waitlistEntries + ", " + super.toString() + "]";
    }
}
