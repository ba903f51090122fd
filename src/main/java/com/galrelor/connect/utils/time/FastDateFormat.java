package com.galrelor.connect.utils.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Thread-safe date format: it keeps only the pattern and builds a SimpleDateFormat for each call,
 * so one instance can be shared as a constant. The device's default zone at the time of the call
 * is used; a Calendar is printed in that zone too. Parsing is strict.
 */
public class FastDateFormat {

    private final String pattern;
    private final Locale locale;

    private FastDateFormat(String pattern, Locale locale) {
        this.pattern = pattern;
        this.locale = locale;
    }

    public static FastDateFormat getInstance(String pattern) {
        return new FastDateFormat(pattern, Locale.getDefault());
    }

    public static FastDateFormat getInstance(String pattern, Locale locale) {
        return new FastDateFormat(pattern, locale);
    }

    private SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
        format.setLenient(false);
        return format;
    }

    public String format(Date date) {
        return newFormat().format(date);
    }

    public String format(Calendar calendar) {
        return newFormat().format(calendar.getTime());
    }

    public Date parse(String source) throws ParseException {
        return newFormat().parse(source);
    }
}
