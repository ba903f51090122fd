package com.galrelor.connect.utils.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Thread-safe date format: it keeps only the pattern and builds a SimpleDateFormat for each call,
 * so one instance can be shared as a constant. Without an explicit time zone, the device's default
 * zone at the time of the call is used; a Calendar is printed in that zone too. Parsing is strict.
 */
public class FastDateFormat {

    private final String pattern;
    private final Locale locale;
    private final TimeZone timeZone;

    private FastDateFormat(String pattern, TimeZone timeZone, Locale locale) {
        this.pattern = pattern;
        this.timeZone = timeZone;
        this.locale = locale;
    }

    public static FastDateFormat getInstance(String pattern) {
        return new FastDateFormat(pattern, null, Locale.getDefault());
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(pattern, null, locale);
    }

    public static FastDateFormat getInstance(String pattern, TimeZone timeZone, Locale locale) {
        return new FastDateFormat(pattern, timeZone, locale);
    }

    private SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
        format.setLenient(false);
        return format;
    }

    public String format(Date date) {
        return newFormat().format(date);
    }

    public String format(Calendar calendar) {
        return newFormat().format(calendar.getTime());
    }

    public String format(long millis) {
        return newFormat().format(new Date(millis));
    }

    public Date parse(String source) throws ParseException {
        return newFormat().parse(source);
    }

    public String getPattern() {
        return pattern;
    }
}
