package com.galrelor.connect.utils;

import com.galrelor.connect.utils.time.FastDateFormat;

import java.util.Locale;

/**
 * Formats of the visit and class strings and of the display dates. A visit's date and time strings
 * (CALENDAR_DATE_FORMAT and TIME_FORMAT) joined by one space read back with TIMESTAMP_FORMAT.
 */
public class TimeUtils {

    /**
     * Locale.US keeps the digits and fields of these read-back formats the same on any device
     * locale, unlike the display date below.
     */
    public static final FastDateFormat TIME_FORMAT = FastDateFormat.getInstance("HH:mm:ss", Locale.US);

    public static final FastDateFormat CALENDAR_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd", Locale.US);

    /**
     * Must remain the date pattern, then one space, then the time pattern, so that joined visit
     * strings parse.
     */
    public static final FastDateFormat TIMESTAMP_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss", Locale.US);

    /**
     * Display date, for example "Mar 5, 2016".
     */
    public static final FastDateFormat SHORT_MONTH_DATE_YEAR_FORMAT = FastDateFormat.getInstance("MMM d, yyyy");

    /**
     * Card expiration as month and year joined by a dot, for example "7.2025".
     */
    public static final FastDateFormat EXPIRATION_DATE_FORMAT = FastDateFormat.getInstance("MM.yyyy", Locale.US);
}
