/*
 * Holds a class schedule's description, staff, location, date span, daily times, availability,
 * listed clients and schedule-level messages. All of these are set through plain setters. The
 * seven day flags have setters but no getters; only getDaysOfWeekString reads them and turns them
 * into an ordered map. hasFailedAction combines each client's failure check with the message list.
 */
package com.weldaza.fma.model;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A recurring class schedule (enrollment or workshop): a class description held on the checked
 * days of the week, from the start date to the end date, between the start and end time.
 */
public class ClassSchedule implements Serializable {
    /**
     * Serialized schedules read back only while this id matches.
     */
    private static final long serialVersionUID = 2315907634958264141L;

    private Integer id;
    private ClassDescription classDescription;
    private Staff staff;
    private Location location;
    private Date startDate;
    private Date endDate;
    private Date startTime;
    private Date endTime;
    /**
     * Boxed Boolean that may be null, so callers that unbox it must check for null first.
     */
    private Boolean isAvailable;
    /**
     * Each day flag defaults to false, so a day counts only once its setter is called with true.
     */
    private boolean daySunday;
    private boolean dayMonday;
    private boolean dayTuesday;
    private boolean dayWednesday;
    private boolean dayThursday;
    private boolean dayFriday;
    private boolean daySaturday;
    /**
     * May be null; hasFailedAction treats a null list like an empty one.
     */
    private List<Client> clients;
    private List<String> messages;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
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

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public Boolean getIsAvailable() {
        return isAvailable;
    }

    public void setIsAvailable(Boolean isAvailable) {
        this.isAvailable = isAvailable;
    }

    public void setDaySunday(boolean daySunday) {
        this.daySunday = daySunday;
    }

    public void setDayMonday(boolean dayMonday) {
        this.dayMonday = dayMonday;
    }

    public void setDayTuesday(boolean dayTuesday) {
        this.dayTuesday = dayTuesday;
    }

    public void setDayWednesday(boolean dayWednesday) {
        this.dayWednesday = dayWednesday;
    }

    public void setDayThursday(boolean dayThursday) {
        this.dayThursday = dayThursday;
    }

    public void setDayFriday(boolean dayFriday) {
        this.dayFriday = dayFriday;
    }

    public void setDaySaturday(boolean daySaturday) {
        this.daySaturday = daySaturday;
    }

    public List<Client> getClients() {
        return clients;
    }

    public void setClients(List<Client> clients) {
        this.clients = clients;
    }

    public List<String> getMessages() {
        return messages;
    }

    public void setMessages(List<String> messages) {
        this.messages = messages;
    }

    /**
     * Same rule as ClassData#hasFailedAction: true if any client action failed, or if
     * schedule-level messages are present.
     */
    public boolean hasFailedAction() {
        // A null client list is skipped, and the first failed client ends the scan with true.
        if (clients != null) {
            for (Client client : clients) {
                if (client.isActionFailed()) {
                    return true;
                }
            }
        }

        // Reached only when no client failed; a null or empty message list gives false.
        return messages != null && messages.size() > 0;
    }

    /**
     * The days the class is held, in week order from Sunday. Each key is the default locale's
     * short weekday name as "%ta" formats it (for example "Mon"), which CalendarHelper matches
     * against; each value is the Calendar.DAY_OF_WEEK number of that day.
     */
    public Map<String, Integer> getDaysOfWeekString() {
        // The array must run from Sunday to Saturday, because index i is added to Calendar.SUNDAY
        // to get the day number.
        boolean[] days = {daySunday, dayMonday, dayTuesday, dayWednesday, dayThursday, dayFriday, daySaturday};
        // Insertion order is kept, so the keys come out in week order.
        Map<String, Integer> daysOfWeek = new LinkedHashMap<String, Integer>();
        // Starts at the current time in the default zone and locale; only the weekday is changed
        // below.
        Calendar calendar = Calendar.getInstance();
        for (int i = 0; i < days.length; i++) {
            if (days[i]) {
                // Calendar.SUNDAY is 1, so i from 0 to 6 gives 1 (Sunday) through 7 (Saturday).
                // With dayMonday and dayFriday set, i is 1 and 5, giving values 2 and 6.
                int dayOfWeek = Calendar.SUNDAY + i;
                // Moves the calendar to that weekday; only the weekday of the resulting date is
                // used.
                calendar.set(Calendar.DAY_OF_WEEK, dayOfWeek);
                // String.format without a locale uses the default one, so the keys follow the
                // device language. In English, the example gives {Mon=2, Fri=6}.
                daysOfWeek.put(String.format("%ta", calendar.getTime()), dayOfWeek);
            }
        }
        return daysOfWeek;
    }

    @Override
    public String toString() {
        // Staff, location, times, availability and day flags are left out of this text.
        return "ClassSchedule [id=" + id + ", classDescription=" + classDescription
                + ", startDate=" + startDate + ", endDate=" + endDate + ", clients=" + clients
                + ", messages=" + messages + "]";
    }
}
