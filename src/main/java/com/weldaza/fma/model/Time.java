package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One bookable start time of an appointment.
 */
public class Time implements Serializable {
    private static final long serialVersionUID = 138253415939306L;

    private Date dateTime;

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }
}
