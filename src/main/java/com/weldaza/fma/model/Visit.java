package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A visit of the client: a booked class (class id set) or appointment (appointment id set).
 * A visit counts as confirmed unless a caller copies an unconfirmed waitlist state onto it.
 */
public class Visit implements Serializable {
    private static final long serialVersionUID = 325611810681482L;

    private long id;
    /**
     * Boxed, so whichever of the class id and appointment id is unused is null rather than 0.
     */
    private Integer classID;
    private Integer appointmentID;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;
    private Client client;
    /**
     * Boxed, so null (state unknown) stays distinct from false.
     */
    private Boolean signedIn;
    /**
     * Starts true so every visit counts as confirmed; only an explicit setConfirmed(false) marks
     * it unconfirmed.
     */
    private boolean confirmed = true;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public Integer getAppointmentID() {
        return appointmentID;
    }

    public void setAppointmentID(Integer appointmentID) {
        this.appointmentID = appointmentID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public Staff getStaff() {
        return staff;
    }

    public void setStaff(Staff staff) {
        this.staff = staff;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public Boolean getSignedIn() {
        return signedIn;
    }

    public void setSignedIn(Boolean signedIn) {
        this.signedIn = signedIn;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
    }

    /**
     * Same rule as ClassData#isClassTimeTBD: a visit whose start equals its end has no set time.
     */
    public boolean isVisitTimeTBD() {
        // A null start is never TBD, and a set start with a null end is not either, since
        // equals(null) is false.
        return startDateTime != null && startDateTime.equals(endDateTime);
    }

    /**
     * A visit is the same visit as another with its id: the check-in alarm and notification of a
     * visit are found again (through hashCode) from the copy the server sends back.
     */
    @Override
    public boolean equals(Object o) {
        // Two visits whose id was never set both hold 0 and so count as equal.
        return o instanceof Visit && ((Visit) o).id == id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the way Long.hashCode does, so equal ids give equal
        // hashes, as equals requires.
        return (int) (id ^ (id >>> 32));
    }
}
