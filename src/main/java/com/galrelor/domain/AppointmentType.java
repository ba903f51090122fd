package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

import java.util.Calendar;

/**
 * A bookable appointment (session) type with the staff who give it.
 */
public class AppointmentType {

    @SerializedName("Id")
    private int id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Duration")
    private int duration;

    @SerializedName("Staff")
    private AppointmentStaffMember[] staff;

    public int getId() {
        return id;
    }

    /**
     * The first listed staff member free at the given time, or null when none is.
     */
    public AppointmentStaffMember getFirstAvailableStaffForTime(Calendar time) {
        if (staff != null) {
            for (AppointmentStaffMember member : staff) {
                if (member.isAvailableAt(time)) {
                    return member;
                }
            }
        }
        return null;
    }
}
