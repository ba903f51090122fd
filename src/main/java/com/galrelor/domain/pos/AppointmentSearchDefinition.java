package com.galrelor.domain.pos;

/**
 * Body of a catalog search for what pays for an appointment: time span (ISO 8601 with zone), staff
 * member, location and session type.
 */
public class AppointmentSearchDefinition {
    /**
     * Both ends need a zone, for example "2015-05-01T10:30:00-07:00".
     */
    public String Start;
    public String End;
    public int StaffId;
    public int LocationId;
    public int SessionTypeId;
}
