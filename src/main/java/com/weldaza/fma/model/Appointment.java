/*
 * Plain Serializable holder read and written through getters and setters. For Java serialization
 * of an appointment to succeed, its non-null session type, staff and location must be Serializable
 * too.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A booked appointment, as returned by AddOrUpdateAppointments.
 */
public class Appointment implements Serializable {
    /**
     * Serialized appointments read back only while this id matches, so it stays fixed across
     * compatible changes.
     */
    private static final long serialVersionUID = 375836804977623L;

    private SessionType sessionType;
    private Staff staff;
    private Location location;
    /**
     * Dates are mutable and are stored and returned by reference, not copied.
     */
    private Date startDateTime;
    private Date endDateTime;
    private String notes;

    public SessionType getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionType sessionType) {
        this.sessionType = sessionType;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
