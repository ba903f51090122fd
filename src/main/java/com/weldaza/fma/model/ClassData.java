/*
 * Holds one scheduled class session as a serializable model, with capacity counts, booking flags,
 * start and end times, the class's clients and visits, and the messages left by booking actions.
 * Values arrive through the setters, through setClassData copying another instance, or through
 * updateClassData merging a ClassTypeObject. The read-side methods derive a display state in
 * getClassState, detect failed actions or payment errors, and merge messages from the class and
 * its clients. Several Boolean getters write false into a null field on first read, so reading an
 * instance can change it. Equality and hashing rest only on id.
 */
package com.weldaza.fma.model;

import com.galrelor.domain.ClassTypeObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Implements Serializable, so serializing an instance needs every non-null non-transient field
 * value, including the nested model objects and list contents, to be serializable as well.
 */
public class ClassData implements Serializable {
    private static final long serialVersionUID = -3137321161256689040L;

    /**
     * String labels for outcomes that the action field can carry; no method in this class compares
     * action against them.
     */
    public static String ACTION_CODE_NONE = "None";
    public static String ACTION_CODE_ADDED = "Added";
    public static String ACTION_CODE_UPDATED = "Updated";
    public static String ACTION_CODE_FAILED = "Failed";

    private Integer classScheduleId;
    private List<Visit> visits;
    private List<Client> clients;
    private Location location;
    private Integer maxCapacity;
    private Integer webCapacity;
    private Integer totalBooked;
    private Integer webBooked;
    /**
     * May stay null; its getter reports 0 in that case.
     */
    private Integer totalBookedWaitlist;
    private Integer semesterId;
    private Boolean isCanceled;
    private String action;
    private Integer id;
    private Boolean isAvailable;
    private Boolean isWaitlistAvailable;
    private Boolean active;
    private Boolean isEnrolled;
    private Boolean hideCancel;
    private Boolean substitute;
    private Date startDateTime;
    private Date endDateTime;
    private ClassDescription classDescription;
    private Staff staff;
    private List<String> messages;
    private WaitlistEntry waitlistEntry;
    private Resource resource;

    public Integer getClassScheduleId() {
        return classScheduleId;
    }

    public void setClassScheduleId(Integer classScheduleId) {
        this.classScheduleId = classScheduleId;
    }

    /**
     * getClassState checks this before it unboxes maxCapacity and totalBooked, which would
     * otherwise throw NullPointerException on a null count.
     */
    public boolean hasCapacityInfo() {
        return maxCapacity != null && webCapacity != null
                && totalBooked != null && webBooked != null;
    }

    public Integer getMaxCapacity() {
        return maxCapacity;
    }

    public void setMaxCapacity(Integer maxCapacity) {
        this.maxCapacity = maxCapacity;
    }

    public Integer getWebCapacity() {
        return webCapacity;
    }

    public void setWebCapacity(Integer webCapacity) {
        this.webCapacity = webCapacity;
    }

    public Integer getTotalBooked() {
        return totalBooked;
    }

    public void setTotalBooked(Integer totalBooked) {
        this.totalBooked = totalBooked;
    }

    public Integer getTotalBookedWaitlist() {
        // A null count reads as 0, but the field stays null, unlike the Boolean getters below that
        // write false back; toString still prints null.
        return totalBookedWaitlist != null ? totalBookedWaitlist : 0;
    }

    public void setTotalBookedWaitlist(Integer totalBookedWaitlist) {
        this.totalBookedWaitlist = totalBookedWaitlist;
    }

    public Integer getWebBooked() {
        return webBooked;
    }

    public void setWebBooked(Integer webBooked) {
        this.webBooked = webBooked;
    }

    public Integer getSemesterId() {
        return semesterId;
    }

    public void setSemesterId(Integer semesterId) {
        this.semesterId = semesterId;
    }

    public Boolean getIsCanceled() {
        // Lazily stores false, so after the first read toString and setClassData see false rather
        // than null.
        if (this.isCanceled == null) {
            this.isCanceled = false;
        }
        return isCanceled;
    }

    public void setIsCanceled(Boolean isCanceled) {
        this.isCanceled = isCanceled;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Boolean getIsAvailable() {
        if (this.isAvailable == null) {
            this.isAvailable = false;
        }

        return isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public Boolean getIsWaitlistAvailable() {
        if (isWaitlistAvailable == null) {
            isWaitlistAvailable = false;
        }
        return isWaitlistAvailable;
    }

    public void setIsWaitlistAvailable(Boolean isWaitlistAvailable) {
        this.isWaitlistAvailable = isWaitlistAvailable;
    }

    public Boolean getActive() {
        if (active == null) {
            active = false;
        }
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public Date getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(Date endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public ClassDescription getClassDescription() {
        return classDescription;
    }

    public void setClassDescription(ClassDescription classDescription) {
        this.classDescription = classDescription;
    }

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    public List<Visit> getVisits() {
        return visits;
    }

    public void setVisits(List<Visit> visits) {
        this.visits = visits;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public Boolean getIsEnrolled() {
        if (this.isEnrolled == null) {
            this.isEnrolled = false;
        }
        return isEnrolled;
    }

    public void setIsEnrolled(Boolean isEnrolled) {
        this.isEnrolled = isEnrolled;
    }

    public Boolean getHideCancel() {
        if (this.hideCancel == null) {
            this.hideCancel = false;
        }
        return hideCancel;
    }

    public void setHideCancel(Boolean hideCancel) {
        this.hideCancel = hideCancel;
    }

    public Boolean getSubstitute() {
        if (this.substitute == null) {
            this.substitute = false;
        }
        return this.substitute;
    }

    public void setSubstitute(Boolean substitute) {
        this.substitute = substitute;
    }


    public WaitlistEntry getWaitlistEntry() {
        return waitlistEntry;
    }

    public void setWaitlistEntry(WaitlistEntry waitlistEntry) {
        this.waitlistEntry = waitlistEntry;
    }

    public Resource getResource() {
        return resource;
    }

    public void setResource(Resource resource) {
        this.resource = resource;
    }

    /**
     * The first client whose action failed decides the result; otherwise any non-empty class-level
     * message list counts as a failure, whatever the messages say. A null clients list is skipped,
     * but a null element inside it would throw.
     */
    public boolean hasFailedAction() {
        if (clients != null) {
            for (Client client : clients) {
                if (client.isActionFailed()) {
                    return true;
                }
            }
        }

        return messages != null && messages.size() > 0;
    }

    /**
     * Builds a new list, class messages first and then each client's messages in list order;
     * duplicates are kept and the result is empty, never null, when no messages exist. The local
     * list hides the field of the same name.
     */
    public List<String> getMergedMessages() {
        List<String> messages = new ArrayList<String>();
        if (this.getMessages() != null) {
            messages.addAll(this.getMessages());
        }

        if (clients != null && clients.size() > 0) {
            for (Client client : clients) {
                if (client.getMessages() != null) {
                    messages.addAll(client.getMessages());
                }
            }
        }
        return messages;
    }

    /**
     * Equal start and end instants mark a class with no set time. Date.equals compares
     * milliseconds, so a null endDateTime gives false, while a null startDateTime throws
     * NullPointerException.
     */
    public boolean isClassTimeTBD() {
        return startDateTime.equals(endDateTime);
    }

    public boolean hasNeedsPaymentError() {
        if (clients != null) {
            // Both patterns must match the whole message. The first is recompiled from its source
            // string by Pattern.matches on each test; for example "ClientID 12 has no available
            // payments for ClassID 34" matches it. DOTALL lets the second match text after "Client
            // needs a service" that runs over several lines.
            Pattern errorPattern1 = Pattern.compile("ClientID (.*) has no available payments for ClassID (.*)");
            Pattern errorPattern2 = Pattern.compile("Client needs a service(.*)", Pattern.DOTALL);
            for (Client client : clients) {
                if (client.isActionFailed()) {
                    // Only failed clients are inspected, and their message list is iterated
                    // without a null check, so each such client must carry a non-null list.
                    List<String> messages = client.getMessages();
                    for (String errorMessage : messages) {
                        if (Pattern.matches(errorPattern1.pattern(), errorMessage) || errorPattern2.matcher(errorMessage).matches()) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Shallow copy: lists, location, staff and the other nested objects are shared with the
     * source, so a later change to a shared list shows in both instances. The Boolean fields are
     * read through the source's getters, so a null flag becomes false in both objects.
     * totalBookedWaitlist is not copied and keeps its prior value here, and a null argument
     * throws.
     */
    public void setClassData(ClassData data) {
        this.classScheduleId = data.getClassScheduleId();
        this.messages = data.getMessages();
        this.visits = data.getVisits();
        this.clients = data.getClients();
        this.location = data.getLocation();
        this.maxCapacity = data.getMaxCapacity();
        this.webCapacity = data.getWebCapacity();
        this.totalBooked = data.getTotalBooked();
        this.webBooked = data.getWebBooked();
        this.semesterId = data.getSemesterId();
        this.isCanceled = data.getIsCanceled();
        this.action = data.getAction();
        this.id = data.getId();
        this.isAvailable = data.getIsAvailable();
        this.isWaitlistAvailable = data.getIsWaitlistAvailable();
        this.active = data.getActive();
        this.isEnrolled = data.getIsEnrolled();
        this.hideCancel = data.getHideCancel();
        this.substitute = data.getSubstitute();
        this.startDateTime = data.getStartDateTime();
        this.endDateTime = data.getEndDateTime();
        this.classDescription = data.getClassDescription();
        this.staff = data.getStaff();
        this.resource = data.getResource();
        this.waitlistEntry = data.getWaitlistEntry();
    }

    public void updateClassData(ClassTypeObject classObject) {
        // A waitlist id above zero means the class object reports a waitlist entry; an existing
        // entry is reused so its other fields survive, and the int id is widened to Long. With an
        // id of zero or below, any existing entry is left as it is.
        if (classObject.getWaitlistID() > 0) {
            WaitlistEntry waitListEntry;
            if (getWaitlistEntry() == null) {
                waitListEntry = new WaitlistEntry();
            } else {
                waitListEntry = getWaitlistEntry();
            }
            waitListEntry.setID(Long.valueOf(classObject.getWaitlistID()));
            waitListEntry.setPosition(classObject.getWaitlistPosition());
            setWaitlistEntry(waitListEntry);
        }

        if (classObject.getVisits() != null) {
            List<Visit> visits;
            if (getVisits() != null) {
                visits = getVisits();
            } else {
                visits = new ArrayList<Visit>();
            }

            // Only the id of the first incoming visit is written onto the first local visit, and
            // no visits are created from incoming ones. If the local list was null, an empty list
            // is stored, so visits turns from null to empty even when the class object carries
            // visits.
            if (visits.size() > 0) {
                Visit classVisit = visits.get(0);
                com.galrelor.domain.Visit[] classObjectVisits = classObject.getVisits();
                if (classObjectVisits.length > 0) {
                    com.galrelor.domain.Visit classObjectVisit = classObjectVisits[0];
                    classVisit.setId(classObjectVisit.getId());
                }
            }
            setVisits(visits);
        }

        // Only the image URL is refreshed, and only when both sides already hold staff; a missing
        // local staff is not created.
        if (classObject.getStaff() != null && getStaff() != null) {
            Staff classStaff = getStaff();
            classStaff.setImageUrl(classObject.getStaff().getImageUrl());
        }

        // These flags are always overwritten. Active takes the same value as isAvailable.
        setIsCanceled(classObject.isCancelled());
        setIsAvailable(classObject.isAvailable());
        setIsWaitlistAvailable(classObject.isWaitlistable());
        setActive(classObject.isAvailable());
        setIsEnrolled(classObject.isBooked());

        // A capacity of zero or below leaves all four counts untouched. A positive capacity sets
        // both capacities to it and both booked counts to the registered number, so for example
        // capacity 20 with 20 registered yields FULL in getClassState when no earlier state
        // applies.
        if (classObject.getCapacity() > 0) {
            setMaxCapacity(classObject.getCapacity());
            setWebCapacity(classObject.getCapacity());
            setTotalBooked(classObject.getNumberRegistered());
            setWebBooked(classObject.getNumberRegistered());
        }
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only id; an instance without an id equals only itself.
        if (this == o) {
            return true;
        }
        // instanceof also accepts subclasses and rejects null.
        if (!(o instanceof ClassData)) {
            return false;
        }
        ClassData classData = (ClassData) o;
        return id != null && id.equals(classData.getId());
    }

    @Override
    public int hashCode() {
        // Consistent with equals: instances without an id all hash to 0 but still equal only
        // themselves.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so null flags print as null. isEnrolled, hideCancel,
        // substitute and waitlistEntry are not included.
        return "ClassData [classScheduleId=" + classScheduleId + ", visits="
                + visits + ", clients=" + clients + ", location=" + location
                + ", maxCapacity=" + maxCapacity + ", webCapacity="
                + webCapacity + ", totalBooked=" + totalBooked
                + ", webBooked=" + webBooked + ", totalBookedWaitlist="
                + totalBookedWaitlist + ", semesterId=" + semesterId
                + ", isCanceled=" + isCanceled + ", action=" + action + ", id="
                + id + ", isAvailable=" + isAvailable + ", isWaitlistAvailable="
                + isWaitlistAvailable + ", active=" + active
                + ", startDateTime=" + startDateTime + ", endDateTime="
                + endDateTime + ", classDescription=" + classDescription
                + ", staff=" + staff + ", messages=" + messages + ", resource=" + resource + " ]";
    }

    /**
     * The order of the constants carries no meaning here; getClassState decides which one applies.
     */
    public enum ClassRowState {
        NOT_AVAILABLE, RESERVED, WAITLISTED, HAS_WAITLIST, FULL, NOT_BOOKABLE, CANCELED, AVAILABLE
    }

    /**
     * Assumes booking is enabled.
     */
    public ClassRowState getClassState() {
        return getClassState(true);
    }
    /**
     * bookingEnabled only affects the last choice between AVAILABLE and NOT_BOOKABLE.
     */
    public ClassRowState getClassState(boolean bookingEnabled) {
        // The current time is read once, so each comparison uses the same instant.
        Date now = Calendar.getInstance().getTime();
        // Tests run in order and the first match wins. A class that has started is RESERVED while
        // enrolled and not yet ended, and otherwise NOT_AVAILABLE, even when canceled. A future
        // class is CANCELED, then RESERVED, then WAITLISTED, then HAS_WAITLIST. Next comes FULL,
        // for example with 10 booked against a capacity of 10, or with capacity 0 when the class
        // is unavailable and the waitlist count is above 0. Last come AVAILABLE and then
        // NOT_BOOKABLE. A null start time throws, and the flag getters store false into null
        // fields as a side effect.
        return (this.getStartDateTime().before(now)) ? this.getIsEnrolled() && this.getEndDateTime().after(now) ? ClassRowState.RESERVED : ClassRowState.NOT_AVAILABLE :
               (this.getIsCanceled()) ? ClassRowState.CANCELED :
               (this.getIsEnrolled()) ? ClassRowState.RESERVED :
               (this.getWaitlistEntry() != null) ? ClassRowState.WAITLISTED :
               (this.getIsWaitlistAvailable()) ? ClassRowState.HAS_WAITLIST :
               (this.hasCapacityInfo() && ((this.maxCapacity > 0 && this.totalBooked >= this.maxCapacity) || (!this.getIsAvailable() && this.getTotalBookedWaitlist() > 0))) ? ClassRowState.FULL :
                (this.getIsAvailable() && bookingEnabled) ? ClassRowState.AVAILABLE :
                ClassRowState.NOT_BOOKABLE;
    }

}
