package com.galrelor.domain;

import com.galrelor.domain.deserializer.GsonDateDeserializer;
import com.google.gson.annotations.SerializedName;

import java.text.ParseException;
import java.util.Calendar;

import timber.log.Timber;

/**
 * A span of time as the API sends it, start and end in ISO 8601 text.
 */
public class TimeRange {

    @SerializedName("Start")
    private String start;

    @SerializedName("End")
    private String end;

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    /**
     * Null when the start is missing or unreadable.
     */
    public Calendar getStartAsCalendar() {
        return toCalendar(start);
    }

    /**
     * Null when the end is missing or unreadable.
     */
    public Calendar getEndAsCalendar() {
        return toCalendar(end);
    }

    private static Calendar toCalendar(String value) {
        if (value == null) {
            return null;
        }
        try {
            // A fresh calendar in the device's default time zone, set to the parsed instant.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(GsonDateDeserializer.parseDate(value));
            return calendar;
        } catch (ParseException e) {
            Timber.e(e, "Unreadable time " + value);
            return null;
        }
    }
}
