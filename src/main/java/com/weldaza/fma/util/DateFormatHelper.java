/*
 * Formats times and weekday names for the device locale and parses local date-time strings. The
 * time formatter uses the UK short style when the device default locale exactly equals one of the
 * listed Chinese or Korean locales. Weekday names come from offsetting a fixed calendar day.
 */
package com.weldaza.fma.util;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Utils helper class
 */
public class DateFormatHelper {
    /** The date time format yyyy-MM-dd'T'HH:mm:ss */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Locales for which the time formatter falls back to Locale.UK
     */
    private static final Locale[] UNSUPPORTED_LOCALES = {
            Locale.CHINA,
            Locale.CHINESE,
            Locale.SIMPLIFIED_CHINESE,
            Locale.KOREA,
            Locale.KOREAN };

    /**
     *
     * Gets the supported time formatter.
     *
     * @return the supported time formatter
     */
    public static DateFormat getSupportedTimeFormatter() {
        DateFormat timeFormatter = null;

        boolean unsupported = false;
        // Matching uses equals, so only an exact locale match counts: a default of Chinese with a
        // Taiwan country equals none of the entries and keeps the default formatter.
        for (Locale loc : UNSUPPORTED_LOCALES) {
            if (Locale.getDefault().equals(loc)) {
                unsupported = true;
                break;
            }
        }

        if (unsupported) {
            timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.UK);
        } else {
            timeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
        }

        return timeFormatter;
    }

    public static String getShortDayName(int day) {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, and the reference day falls on a Saturday, so day 0
        // gives Saturday's abbreviation, 1 Sunday, 6 Friday, and 7 wraps to Saturday again.
        c.set(2011, 7, 6, 0, 0, 0); // fixed reference date
        c.add(Calendar.DATE, day);

        return String.format("%ta", c);
    }

    public static String getLongDayName(int day) {
        Calendar c = Calendar.getInstance();
        c.set(2011, 7, 6, 0, 0, 0); // fixed reference date
        c.add(Calendar.DATE, day);

        return String.format("%tA", c);
    }

    /**
     * Reads the pattern in the device's default time zone, with no trailing Z. Input that
     * StringUtil.isEmpty rejects, or that fails to parse, returns null; parse failures are logged.
     */
    public static Date parseDate(String stringDate) {
        DateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);

        Date date = null;
        if (!StringUtil.isEmpty(stringDate)) {
            try {

                date = dateFormat.parse(stringDate);

            } catch (ParseException e) {
                Timber.e(e, "Error parsing Date with Pattern '" + stringDate + "'");
            }
        }
        return date;
    }
}
