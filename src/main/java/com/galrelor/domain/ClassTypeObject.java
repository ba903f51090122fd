/*
 * Holds one class and the user's booking state for it. Gson fills it from JSON by the
 * SerializedName keys, or callers set it field by field. Date and times stay as text until
 * getStartDate or getEndDate joins the date with one time through toDate. updateClassObject lets
 * an existing instance take over every field declared here from a newer FavoriteClass, so code
 * holding the old reference sees the new state. Fields declared only in subclasses, such as
 * FavoriteClass's cross-regional flag, are not copied.
 */
package com.galrelor.domain;

import com.galrelor.connect.utils.DomainObjectUtils;
import com.galrelor.connect.utils.TimeUtils;
import com.google.gson.annotations.SerializedName;

import java.util.Calendar;
import java.util.Date;

/**
 * A class with its booking state for the user. Date is a date string (TimeUtils.CALENDAR_DATE_FORMAT),
 * StartTime and EndTime time strings (TimeUtils.TIME_FORMAT); start and end dates are built from them.
 */
public class ClassTypeObject {

    /**
     * Boxed, so it is null when the JSON has no Id; unboxing getId() into an int would then throw
     * NullPointerException.
     */
    @SerializedName("Id")
    private Integer id;

    @SerializedName("Name")
    private String name;

    @SerializedName("Description")
    private String description;

    @SerializedName("PrerequisiteNotes")
    private String prerequisiteNotes;

    /**
     * Date, startTime and endTime are only parsed on demand, so a malformed value shows up as a
     * null start or end date, not as a failure while reading JSON.
     */
    @SerializedName("Date")
    private String date;

    @SerializedName("StartTime")
    private String startTime;

    @SerializedName("EndTime")
    private String endTime;

    @SerializedName("Location")
    private Location location;

    @SerializedName("Staff")
    private Staff staff;

    @SerializedName("Assistants")
    private Staff[] assistants;

    @SerializedName("Room")
    private Room room;

    /**
     * For a FavoriteClass this may be replaced by the user's payment status at another region's
     * studio, through setStatus.
     */
    @SerializedName("Status")
    private Status status;

    @SerializedName("Visits")
    private Visit[] visits;

    /**
     * Ints and booleans fall back to 0 and false when their keys are absent, so a missing waitlist
     * id reads the same as 0.
     */
    @SerializedName("WaitlistID")
    private int waitlistID;

    @SerializedName("WaitlistPosition")
    private int waitlistPosition;

    @SerializedName("Capacity")
    private int capacity;

    @SerializedName("NumberRegistered")
    private int numberRegistered;

    @SerializedName("IsCancelled")
    private boolean cancelled;

    @SerializedName("IsAvailable")
    private boolean available;

    @SerializedName("IsWaitlistable")
    private boolean waitlistable;

    @SerializedName("IsBooked")
    private boolean booked;

    @SerializedName("IsFull")
    private boolean full;

    @SerializedName("ClassTimeTBD")
    private boolean classTimeTBD;

    /**
     * Boxed like id, so an absent key stays null instead of becoming 0.
     */
    @SerializedName("ClassTypeId")
    private Integer classTypeId;

    @SerializedName("ClassDescriptionId")
    private Integer classDescriptionId;

    /**
     * True when built from one of the user's visits instead of read from a class listing.
     */
    @SerializedName("FromVisit")
    private boolean fromVisit;

    /**
     * Takes over the state of a newer copy of this class, in place, so that holders of this object
     * see it.
     */
    public void updateClassObject(FavoriteClass newer) {
        // The upcast is needed because Java does not let a FavoriteClass reference reach fields
        // that are private to ClassTypeObject; through a ClassTypeObject reference they are
        // visible here. The copy is shallow: location, staff, room, status and the assistants and
        // visits arrays end up shared with newer, so a later change to one of them shows in both
        // objects. A null argument throws NullPointerException on the first field read.
        ClassTypeObject source = newer;
        id = source.id;
        name = source.name;
        description = source.description;
        prerequisiteNotes = source.prerequisiteNotes;
        date = source.date;
        startTime = source.startTime;
        endTime = source.endTime;
        location = source.location;
        staff = source.staff;
        assistants = source.assistants;
        room = source.room;
        status = source.status;
        visits = source.visits;
        waitlistID = source.waitlistID;
        waitlistPosition = source.waitlistPosition;
        capacity = source.capacity;
        numberRegistered = source.numberRegistered;
        cancelled = source.cancelled;
        available = source.available;
        waitlistable = source.waitlistable;
        booked = source.booked;
        full = source.full;
        classTimeTBD = source.classTimeTBD;
        classTypeId = source.classTypeId;
        classDescriptionId = source.classDescriptionId;
        fromVisit = source.fromVisit;
    }

    public Integer getId() {
        return id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrerequisiteNotes(String prerequisiteNotes) {
        this.prerequisiteNotes = prerequisiteNotes;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * Writes the same CALENDAR_DATE_FORMAT text that the string setter expects, so toDate can read
     * it back. A null Date clears the field. A literal setDate(null) does not compile, because
     * both overloads match.
     */
    public void setDate(Date date) {
        this.date = date != null ? TimeUtils.CALENDAR_DATE_FORMAT.format(date) : null;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    /**
     * The class date at its start time; null when either is missing or unreadable.
     */
    public Date getStartDate() {
        return toDate(date, startTime);
    }

    /**
     * The class date at its end time; null when either is missing or unreadable.
     */
    public Date getEndDate() {
        return toDate(date, endTime);
    }

    /**
     * Returns null at once if either part is missing, before calling the helper. Otherwise
     * getVisitDateTime builds the Calendar, and a null from it is passed through as a null Date.
     */
    private static Date toDate(String day, String time) {
        if (day == null || time == null) {
            return null;
        }
        Calendar calendar = DomainObjectUtils.getVisitDateTime(day, time);
        return calendar != null ? calendar.getTime() : null;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public void setAssistants(Staff[] assistants) {
        this.assistants = assistants;
    }

    public void setRoom(Room room) {
        this.room = room;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Visit[] getVisits() {
        return visits;
    }

    public void setVisits(Visit[] visits) {
        this.visits = visits;
    }

    public int getWaitlistID() {
        return waitlistID;
    }

    public void setWaitlistID(int waitlistID) {
        this.waitlistID = waitlistID;
    }

    public int getWaitlistPosition() {
        return waitlistPosition;
    }

    public void setWaitlistPosition(int waitlistPosition) {
        this.waitlistPosition = waitlistPosition;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public int getNumberRegistered() {
        return numberRegistered;
    }

    public void setNumberRegistered(int numberRegistered) {
        this.numberRegistered = numberRegistered;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean isAvailable() {
        return available;
    }

    public boolean isWaitlistable() {
        return waitlistable;
    }

    public boolean isBooked() {
        return booked;
    }

    public boolean isFull() {
        return full;
    }

    public boolean isClassTimeTBD() {
        return classTimeTBD;
    }

    public void setClassTypeId(Integer classTypeId) {
        this.classTypeId = classTypeId;
    }

    public void setClassDescriptionId(Integer classDescriptionId) {
        this.classDescriptionId = classDescriptionId;
    }

    public void setFromVisit(boolean fromVisit) {
        this.fromVisit = fromVisit;
    }
}
