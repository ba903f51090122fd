package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * A staff member who gives an appointment type, with the times they can be booked.
 */
public class AppointmentStaffMember {

    @SerializedName("Id")
    private int id;

    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("LastName")
    private String lastName;

    @SerializedName("AvailableTimes")
    private TimeRange[] availableTimes;

    public int getId() {
        return id;
    }

    /**
     * True when one of the available times holds the moment (start included, end excluded).
     */
    boolean isAvailableAt(Calendar time) {
        if (availableTimes != null) {
            for (TimeRange range : availableTimes) {
                Calendar start = range.getStartAsCalendar();
                Calendar end = range.getEndAsCalendar();
                if (start != null && end != null && !time.before(start) && time.before(end)) {
                    return true;
                }
            }
        }
        return false;
    }
}
