package com.weldaza.fma.views.widgets.calendarview;

import android.content.Context;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * A month calendar on which one day is picked, with the picked day readable as year, month
 * (0-based, as in Calendar) and day of month.
 */
public class CalendarView extends android.widget.CalendarView {

    public CalendarView(Context context) {
        super(context);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Picks the given day and shows its month. */
    public void updateDate(int year, int monthOfYear, int dayOfMonth) {
        Calendar calendar = Calendar.getInstance();
        // Clears the current time of day so the day starts at midnight rather than at this
        // moment's hour.
        calendar.clear();
        // Calendar is lenient by default, so month 12 rolls over to January of the next year.
        calendar.set(year, monthOfYear, dayOfMonth);
        // No animation; the picked day is centered.
        setDate(calendar.getTimeInMillis(), false, true);
    }

    private Calendar getSelectedCalendar() {
        Calendar calendar = Calendar.getInstance();
        // Read in the default time zone, the same one updateDate used, so the same day comes back.
        calendar.setTimeInMillis(getDate());
        return calendar;
    }

    public int getYear() {
        return getSelectedCalendar().get(Calendar.YEAR);
    }

    public int getMonth() {
        return getSelectedCalendar().get(Calendar.MONTH);
    }

    public int getDayOfMonth() {
        return getSelectedCalendar().get(Calendar.DAY_OF_MONTH);
    }
}
