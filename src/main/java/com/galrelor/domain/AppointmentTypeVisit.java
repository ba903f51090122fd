package com.galrelor.domain;

/**
 * An appointment of the user, as sent by the appointment visits API.
 */
public class AppointmentTypeVisit extends BaseVisit {
    public long AppointmentID;
    public int AppointmentTypeId;
    public String AppointmentTypeName;
    public String StartDateTime;
    public String EndDateTime;
    public int StaffID;
    public String StaffFirstName;
    public String StaffLastName;
    public String LocationName;
    public int SiteLocationID;
    public String Notes;
    public AppointmentStatus[] Statuses;

    @Override
    public long getVisitDataId() {
        return AppointmentID;
    }
}
