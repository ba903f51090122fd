/*
 * Serializable waitlist entry for one class. It holds its own id and the class id, a position, a
 * confirmed flag, and the class name, times, staff and location. Position and confirmed are
 * separate fields, and the setters store each value as given without checking one against the
 * other.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The client's place on the waitlist of one class. Position 0 marks an entry the client has not
 * confirmed yet.
 */
public class WaitlistEntry implements Serializable {
    private static final long serialVersionUID = 392351430920683L;

    /**
     * Boxed Long named ID in capitals, with getID and setID to match. It may be null until set.
     */
    private Long ID;
    private Integer classID;
    /**
     * 0 marks an entry the client has not confirmed yet. Other values give the entry's place on
     * the list.
     */
    private int position;
    /**
     * Defaults to false until set, unlike Visit, whose confirmed flag starts as true.
     */
    private boolean confirmed;
    private String name;
    private Date startDateTime;
    private Date endDateTime;
    private Staff staff;
    private Location location;

    public Long getID() {
        return ID;
    }

    public void setID(Long ID) {
        this.ID = ID;
    }

    public Integer getClassID() {
        return classID;
    }

    public void setClassID(Integer classID) {
        this.classID = classID;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(boolean confirmed) {
        this.confirmed = confirmed;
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
}
