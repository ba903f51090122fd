package com.weldaza.fma.server.api.xml.helpers;

import com.weldaza.fma.model.Visit;

import java.util.Date;

/**
 * Predicates on the visits of a client schedule.
 */
public class VisitsFilter {

    /** A visit booked through an appointment carries its appointment id. */
    public static boolean isAppointment(Visit visit) {
        // Both a missing id and 0 count as no appointment.
        return visit.getAppointmentID() != null && visit.getAppointmentID() != 0;
    }

    /** A class visit carries the id of its class. */
    public static boolean isClass(Visit visit) {
        // Both a missing id and 0 count as no class.
        return visit.getClassID() != null && visit.getClassID() != 0;
    }

    /** True when the visit started before now; a visit without start time is not. */
    public static boolean isBeforeNow(Visit visit) {
        // Compared with a new Date on each call. A visit starting exactly now is neither before
        // nor after now.
        return visit.getStartDateTime() != null && visit.getStartDateTime().before(new Date());
    }

    /** True when the visit starts after now; a visit without start time is not. */
    public static boolean isAfterNow(Visit visit) {
        return visit.getStartDateTime() != null && visit.getStartDateTime().after(new Date());
    }
}
