/*
 * Serializable appointment slot that ties a session type, a staff member and a location to a time
 * window. Besides the start and end it keeps a separate bookable end time. Nothing in the class
 * checks that the times are in order or that the nested objects are set.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A bookable appointment slot: a session type with a staff member at a location.
 */
public class ScheduleItem implements Serializable {
    private static final long serialVersionUID = 206419412168872L;

    private SessionType sessionType;
    private Staff staff;
    private Location location;
    private Date startDateTime;
    private Date endDateTime;
    /**
     * Kept apart from endDateTime. The class does not relate the two values to each other, so
     * either may be later or null independently.
     */
    private Date bookableEndDateTime;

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

    public Date getBookableEndDateTime() {
        return bookableEndDateTime;
    }

    public void setBookableEndDateTime(Date bookableEndDateTime) {
        this.bookableEndDateTime = bookableEndDateTime;
    }
}
