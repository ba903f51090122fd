package com.galrelor.domain;

/**
 * A class visit (booking or waitlist entry) of the user, as sent by the class visits API. A site
 * visit id of -1 marks a waitlist entry.
 */
public class ClassTypeVisit extends BaseVisit {
    /**
     * The public field names are the JSON keys, so renaming one stops it from being read.
     */
    public int Id;
    public int SiteVisitID;
    public String LocationName;
    public int SiteLocationID;
    public String SiteName;
    public int MasterLocationID;
    public int WaitlistPosition;
    public int WaitlistID;
    public int StaffID;
    public String StaffFirstName;
    public String StaffLastName;
    public String StaffBio;
    public String StaffImageUrl;
    public String AssistantFirstName;
    public String AssistantLastName;
    public long AssistantID;
    public String Assistant2FirstName;
    public String Assistant2LastName;
    public long Assistant2ID;
    public String RoomName;
    public String ClassName;
    public String StartTime;
    public String EndTime;
    public String ClassDescription;
    public String Date;
    public String ClassPreReqNotes;
    public Integer ClassTypeId;
    public Integer ClassDescriptionId;

    @Override
    public long getVisitDataId() {
        // Widened to long. Every waitlist entry gives the same -1.
        return SiteVisitID;
    }
}
