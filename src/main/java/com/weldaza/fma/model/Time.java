package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One bookable start time of an appointment.
 */
public class Time implements Serializable {
    private static final long serialVersionUID = 138253415939306L;

    /**
     * The offered start time; nothing here ties it to a session length.
     */
    private Date dateTime;
    /** The staff member free at this time, when the server names one. */
    private Staff staff;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }
}
