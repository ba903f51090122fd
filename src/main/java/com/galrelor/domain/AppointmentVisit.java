package com.galrelor.domain;

/**
 * Older form of AppointmentTypeVisit; reads the same JSON.
 */
public class AppointmentVisit {
    public int SiteID;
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
}
