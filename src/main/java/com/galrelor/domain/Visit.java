/*
 * Holds one class visit of the user exactly as Gson reads it; every field is behind a
 * SerializedName key, and setId is the only setter. Unlike ClassTypeObject, it builds no dates:
 * date and times stay as text. Staff and up to two assistants arrive flattened into separate name
 * and id fields rather than Staff objects. Absent int and long keys leave 0, and absent strings
 * leave null.
 */
package com.galrelor.domain;

import com.google.gson.annotations.SerializedName;

/**
 * A class visit of the user; reads the same JSON as ClassTypeVisit. Date is a date string
 * (TimeUtils.CALENDAR_DATE_FORMAT), StartTime and EndTime time strings (TimeUtils.TIME_FORMAT).
 */
public class Visit {

    @SerializedName("Id")
    private int id;

    /**
     * Comes from SiteVisitID, the value ClassTypeVisit returns as its visit data id; it is kept
     * apart from id, which comes from the Id key.
     */
    @SerializedName("SiteVisitID")
    private int siteVisitId;

    @SerializedName("LocationName")
    private String locationName;

    /**
     * With siteId, this mirrors Location's SiteLocationId and SiteId, while masterLocationId
     * corresponds to Location's Id.
     */
    @SerializedName("SiteLocationID")
    private int siteLocationId;

    @SerializedName("SiteID")
    private int siteId;

    @SerializedName("SiteName")
    private String siteName;

    @SerializedName("MasterLocationID")
    private int masterLocationId;

    /**
     * Both waitlist fields stay 0 when the reply omits them, so 0 cannot be told apart from a
     * missing value.
     */
    @SerializedName("WaitlistPosition")
    private int waitlistPosition;

    @SerializedName("WaitlistID")
    private int waitlistID;

    @SerializedName("StaffID")
    private int staffId;

    @SerializedName("StaffFirstName")
    private String staffFirstName;

    @SerializedName("StaffLastName")
    private String staffLastName;

    @SerializedName("StaffBio")
    private String staffBio;

    @SerializedName("StaffImageUrl")
    private String staffImageUrl;

    @SerializedName("AssistantFirstName")
    private String assistantFirstName;

    @SerializedName("AssistantLastName")
    private String assistantLastName;

    /**
     * Assistant ids are long, unlike the int staffId, which matches Staff's long id.
     */
    @SerializedName("AssistantID")
    private long assistantId;

    @SerializedName("Assistant2FirstName")
    private String assistant2FirstName;

    @SerializedName("Assistant2LastName")
    private String assistant2LastName;

    @SerializedName("Assistant2ID")
    private long assistant2Id;

    @SerializedName("RoomName")
    private String roomName;

    @SerializedName("ClassName")
    private String className;

    /**
     * Raw time text; joined with dateString through DomainObjectUtils.getVisitDateTime, as
     * ClassTypeObject does, it gives a point in time.
     */
    @SerializedName("StartTime")
    private String startTimeString;

    @SerializedName("EndTime")
    private String endTimeString;

    @SerializedName("ClassDescription")
    private String classDescription;

    @SerializedName("Date")
    private String dateString;

    @SerializedName("ClassPreReqNotes")
    private String classPreReqNotes;

    /**
     * Capacity 0 may mean either an absent key or a class with no places, since ints default to 0.
     */
    @SerializedName("Capacity")
    private int capacity;

    @SerializedName("NumberRegistered")
    private int numberRegistered;

    /**
     * ClassTypeVisit has no such field; Enrollment reads the same ClassImageUrl key.
     */
    @SerializedName("ClassImageUrl")
    private String classImageUrl;

    public int getId() {
        return id;
    }

    /**
     * The one field code can change after Gson fills the object.
     */
    public void setId(int id) {
        this.id = id;
    }

    public int getSiteVisitId() {
        return siteVisitId;
    }

    public String getLocationName() {
        return locationName;
    }

    public int getSiteLocationId() {
        return siteLocationId;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getSiteName() {
        return siteName;
    }

    public int getMasterLocationId() {
        return masterLocationId;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public int getStaffId() {
        return staffId;
    }

    public String getStaffFirstName() {
        return staffFirstName;
    }

    public String getStaffLastName() {
        return staffLastName;
    }

    public String getStaffBio() {
        return staffBio;
    }

    public String getStaffImageUrl() {
        return staffImageUrl;
    }

    public String getAssistantFirstName() {
        return assistantFirstName;
    }

    public String getAssistantLastName() {
        return assistantLastName;
    }

    public long getAssistantId() {
        return assistantId;
    }

    public String getAssistant2FirstName() {
        return assistant2FirstName;
    }

    public String getAssistant2LastName() {
        return assistant2LastName;
    }

    public long getAssistant2Id() {
        return assistant2Id;
    }

    public String getRoomName() {
        return roomName;
    }

    public String getClassName() {
        return className;
    }

    public String getStartTimeString() {
        return startTimeString;
    }

    public String getEndTimeString() {
        return endTimeString;
    }

    public String getClassDescription() {
        return classDescription;
    }

    public String getDateString() {
        return dateString;
    }

    public String getClassPreReqNotes() {
        return classPreReqNotes;
    }

    public int getCapacity() {
        return capacity;
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public String getClassImageUrl() {
        return classImageUrl;
    }
}
