/*
 * Exercises CalendarHelper: daysBetween across a year end and a leap year in either argument
 * order, the short month names, and the private getEnrollmentDates reached through reflection. The
 * enrollment test builds a two-week schedule starting on a later Monday. It checks each resulting
 * date's weekday, the hour and minute taken from the schedule's start time, and the date's offset
 * in days from that Monday, measured with daysBetween itself.
 */
package com.weldaza.fma.util;

import static org.junit.Assert.assertEquals;

import com.weldaza.fma.model.ClassSchedule;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class CalendarHelperTest {

    @Test
    public void daysBetweenCountsAcrossTheYearInEitherOrder() {
        // From 23:00 on the year's last day to 01:00 two days later is only 26 hours, yet the
        // count is 2, so daysBetween counts calendar days rather than whole 24-hour spans.
        Calendar dec31 = new GregorianCalendar(2019, Calendar.DECEMBER, 31, 23, 0);
        Calendar jan2 = new GregorianCalendar(2020, Calendar.JANUARY, 2, 1, 0);
        assertEquals(2, CalendarHelper.daysBetween(dec31, jan2));
        // Swapping the arguments gives the same positive count, so callers need not order the two
        // calendars.
        assertEquals(2, CalendarHelper.daysBetween(jan2, dec31));
        // A leap year in between counts its extra day.
        assertEquals(366, CalendarHelper.daysBetween(new GregorianCalendar(2020, Calendar.JANUARY, 1),
                new GregorianCalendar(2021, Calendar.JANUARY, 1)));
        // A later date past February, whose year back is a leap year, keeps its own day of the year.
        assertEquals(60, CalendarHelper.daysBetween(new GregorianCalendar(2020, Calendar.DECEMBER, 31),
                new GregorianCalendar(2021, Calendar.MARCH, 1)));
    }

    @Test
    public void monthsAreShortNamesFromJanuary() {
        // The month names follow the default locale, so the test pins it to US English and
        // restores the previous default in finally, leaving it unchanged for other tests in the
        // same JVM.
        Locale previous = Locale.getDefault();
        Locale.setDefault(Locale.US);
        try {
            String[] months = CalendarHelper.getMonthsOfTheYear();
            assertEquals("Jan", months[0]);
            assertEquals("Dec", months[11]);
        } finally {
            Locale.setDefault(previous);
        }
    }

    /** Monday and Wednesday classes over two weeks give four dates at the class start time. */
    @SuppressWarnings("unchecked")
    @Test
    public void enrollmentDatesFollowTheScheduleDays() throws Exception {
        // Adding seven days and then setting DAY_OF_WEEK gives a Monday after today, whatever
        // weekday the test runs on and whichever day the locale starts the week with.
        Calendar monday = Calendar.getInstance();
        monday.add(Calendar.DATE, 7);
        monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // Midnight makes day offsets measured from this Monday whole days.
        CalendarHelper.setToMidnight(monday);
        Calendar end = (Calendar) monday.clone();
        // Thirteen days after the Monday is the second Sunday, so the range holds exactly two
        // Mondays and two Wednesdays.
        end.add(Calendar.DATE, 13);
        // Only the hour and minute of this calendar, 18:30, are expected in the enrollment dates;
        // its year and day are not.
        Calendar startTime = new GregorianCalendar(2000, Calendar.JANUARY, 1, 18, 30);

        ClassSchedule schedule = new ClassSchedule();
        schedule.setStartDate(monday.getTime());
        schedule.setEndDate(end.getTime());
        schedule.setStartTime(startTime.getTime());
        schedule.setDayMonday(true);
        schedule.setDayWednesday(true);

        // The method is private, so it is looked up by name and made accessible. invoke gets null
        // as the target, which the call accepts only for a static method.
        Method method = CalendarHelper.class.getDeclaredMethod("getEnrollmentDates", ClassSchedule.class);
        method.setAccessible(true);
        List<Date> dates = (List<Date>) method.invoke(null, schedule);

        assertEquals(4, dates.size());
        // Both Mondays come before both Wednesdays, so the dates are grouped by weekday rather
        // than sorted by time: offsets 0 and 7, then 2 and 9.
        int[] expectedDays = {Calendar.MONDAY, Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.WEDNESDAY};
        int[] expectedOffsets = {0, 7, 2, 9};
        for (int i = 0; i < dates.size(); i++) {
            Calendar date = Calendar.getInstance();
            date.setTime(dates.get(i));
            assertEquals(expectedDays[i], date.get(Calendar.DAY_OF_WEEK));
            assertEquals(18, date.get(Calendar.HOUR_OF_DAY));
            assertEquals(30, date.get(Calendar.MINUTE));
            // The result dates are at 18:30 while the Monday is at midnight, and the offset still
            // comes out as whole days because daysBetween counts calendar days.
            assertEquals(expectedOffsets[i], CalendarHelper.daysBetween(monday, date));
        }
    }
}
