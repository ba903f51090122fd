package com.galrelor.domain.apiModels;

/**
 * One appointment to book: type, staff member, location and start and end in ISO 8601.
 */
public class BookAppointmentModel {
    public int AppointmentTypeId;
    public int StaffId;
    public int LocationId;
    /**
     * Both ends are ISO 8601 strings, for example "2015-05-01T10:30:00", not Date objects.
     */
    public String StartDateTime;
    public String EndDateTime;
    public String Notes;
}
