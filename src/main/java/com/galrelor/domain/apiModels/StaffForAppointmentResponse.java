package com.galrelor.domain.apiModels;

import com.galrelor.domain.AppointmentStaffMember;
import com.galrelor.domain.AppointmentType;

/**
 * Staff members and the appointment types they give.
 */
public class StaffForAppointmentResponse {
    /**
     * Staff and types come in separate arrays, not nested per staff member.
     */
    public AppointmentStaffMember[] Staff;
    public AppointmentType[] AppointmentTypes;
}
