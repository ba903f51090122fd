/*
 * Turns class records into events in the device calendar, removes them again, and offers small
 * date helpers. Both add paths turn their input into CalendarData items: one maps a list of
 * ClassData, the other expands a ClassSchedule into weekly occurrences. Both then hand the items
 * to addClassesToCalendar(list, callback, ctx), which asks the user to pick a calendar and then
 * inserts the events and optional reminders on a worker thread. Removal deletes events whose
 * title, start and end equal the given values exactly, so it only finds events written with those
 * same values. The month, midnight, same-day and days-between helpers stand alone and work on
 * java.util.Calendar.
 */
package com.weldaza.fma.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.Html;
import android.widget.Toast;

import com.weldaza.fma.R;
import com.weldaza.fma.constants.ApplicationConstants;
import com.weldaza.fma.model.ClassData;
import com.weldaza.fma.model.ClassSchedule;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import timber.log.Timber;

public class CalendarHelper {
	/**
	 * Holds the values of one calendar event before insertion; description stays null when no
	 * class description was set.
	 */
	public static class CalendarData {
		private String title;
		private String description;
		private String location;
		private Date startTime;
		private Date endTime;

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getLocation() {
			return location;
		}

		public void setLocation(String location) {
			this.location = location;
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
	}

	public static void addClassesToCalendar(final Context ctx,
			List<ClassData> classes, DialogInterface.OnClickListener callback) {

		List<CalendarData> list = new ArrayList<CalendarHelper.CalendarData>();

		for (ClassData cData : classes) {
			CalendarData c = new CalendarData();

			c.setTitle(cData.getClassDescription().getName());
			c.setStartTime(cData.getStartDateTime());
			c.setEndTime(cData.getEndDateTime());

            String location = String.format("%s, %s", cData.getLocation()
                    .getAddress(), cData.getLocation().getAddress2());
            c.setLocation(location);

			if (cData.getClassDescription() != null) {
				// Html.fromHtml turns the HTML description into plain text, so tags are not stored
				// in the calendar event.
				c.setDescription(Html.fromHtml(cData.getClassDescription().getDescription()).toString());
			}

			list.add(c);

		}

		// No event is written yet; the overload only shows the calendar picker, and the inserts
		// start when the user picks a calendar.
		addClassesToCalendar(list, callback, ctx);
	}

	/**
	 * Queries the device calendars and, if there is at least one, shows a single-choice dialog.
	 * When there are none, no dialog appears and the callback is never called. Query or dialog
	 * errors are logged and a "not available" toast is shown.
	 */
	public static void addClassesToCalendar(
			final List<CalendarData> calendarItems,
			final DialogInterface.OnClickListener callback, final Context ctx) {
		Cursor cursor = null;

		try {
			final ContentResolver cr = ctx.getContentResolver();
			String displayNameProjection = CalendarContract.CalendarEntity.CALENDAR_DISPLAY_NAME;
			cursor = cr.query(Uri.parse("content://com.android.calendar/calendars"),
					new String[] {
							"_id", displayNameProjection }, null, null, null);

			if (cursor.moveToFirst()) {

				// Both arrays are filled in cursor order, so the dialog's `which` index selects
				// the matching id from calIds.
				final String[] calNames = new String[cursor.getCount()];
				final int[] calIds = new int[cursor.getCount()];
				for (int i = 0; i < calNames.length; i++) {
					calIds[i] = cursor.getInt(0);
					calNames[i] = cursor.getString(1);
					cursor.moveToNext();
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

				// A checked item of -1 means nothing is preselected; a single tap both starts the
				// inserts and closes the dialog.
				builder.setSingleChoiceItems(calNames, -1,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(final DialogInterface dialog,
									final int which) {
								if (calendarItems.size() > 0) {

									// The Handler binds to the thread running onClick, which is
									// the UI thread for dialog clicks, so the toast posted at the
									// end appears there.
									final Handler mHandler = new Handler();
									new Thread(new Runnable() {
										@Override
										public void run() {
											for (CalendarData cData : calendarItems) {
												long dtstart = cData.getStartTime().getTime();
												long dtend = cData.getEndTime().getTime();

												ContentValues cv = new ContentValues();
												cv.put(Events.CALENDAR_ID, calIds[which]);
												cv.put(Events.TITLE, cData.getTitle());
												// When this constant is set, the location column is
												// left out of the event entirely.
												if (!ApplicationConstants.CUSTOMIZATIONS_HIDE_CALENDAR_ADDRESS) {
													cv.put(Events.EVENT_LOCATION, cData.getLocation());
												}
												cv.put(Events.DESCRIPTION, cData.getDescription());
												cv.put(Events.DTSTART, dtstart);
												cv.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getDisplayName());

												// HAS_ALARM is set for every event, even when the
												// reminder preference adds no reminder row.
												cv.put(Events.HAS_ALARM, 1);
												cv.put(Events.DTEND, dtend);

												Uri newEvent = cr.insert(
														Uri.parse("content://com.android.calendar/events"),
														cv);

                                                //insert reminder
                                                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ctx);
                                                String prefCalendarReminder = ctx.getString(R.string.preference_key_calendar_reminder);
                                                // The preference holds minutes as a string, and the
                                                // default "0" means no reminder. For example, "15"
                                                // adds an alert 15 minutes before the start. This
                                                // runs on the worker thread, so the outer try/catch
                                                // does not cover a parse failure here.
                                                int calendarReminderPreference = Integer.valueOf(preference.getString(prefCalendarReminder, "0"));
                                                if(newEvent != null && calendarReminderPreference > 0) {
                                                    // The URI returned by the insert ends in the new
                                                    // event's row id, which links the reminder to that
                                                    // event.
                                                    long id = Long.parseLong(newEvent.getLastPathSegment());
                                                    ContentValues values = new ContentValues();
                                                    values.put(Reminders.EVENT_ID, id);
                                                    values.put(Reminders.METHOD, Reminders.METHOD_ALERT);
                                                    values.put(Reminders.MINUTES, calendarReminderPreference);
                                                    cr.insert(Uri.parse("content://com.android.calendar/reminders"), values);
                                                }
											}

											// Posted once, after every item has been processed.
											mHandler.post(new Runnable() {
												@Override
												public void run() {
													Toast.makeText(ctx,
															R.string.calendar_added_success,
															Toast.LENGTH_SHORT)
															.show();
												}
											});
										}
									}).start();
								}

								// The dialog closes and the callback gets BUTTON_POSITIVE right
								// away, while the worker thread may still be inserting.
								dialog.cancel();

								// callback
								if (callback != null) {
									callback.onClick(dialog,
											DialogInterface.BUTTON_POSITIVE);
								}
							}
						});

				AlertDialog alert = builder.create();
				alert.show();

			}

		} catch (Exception ex) {
			// Also reached when query returns a null cursor, because moveToFirst then throws.
			Timber.e(ex, "Fail to add to calendar!");
			Toast.makeText(ctx, R.string.calendar_not_available,
					Toast.LENGTH_SHORT).show();
		} finally {
			// The names and ids were copied out before this point, so the dialog no longer needs
			// the cursor.
			if (cursor != null)
				cursor.close();
		}
	}

	/**
	 * Query to get Calendar Event(s) for given ClassData. Outputs the query log
	 * for debugging
	 * 
	 * @return List of Calendar Event ID(s)
	 */
	protected static List<Long> queryForCalendarEvent(Context ctx,
			ClassData mClassData) {
		// The numbered comments give the column index that the getters below read.
		String[] EVENT_PROJECTION = new String[] { Events._ID, // 0
				Events.ACCOUNT_NAME, // 1
				Events.CALENDAR_DISPLAY_NAME, // 2
				Events.OWNER_ACCOUNT, // 3
				Events.TITLE, // 4
				Events.DTSTART, // 5
				Events.DTEND // 6
		};

		ContentResolver cr = ctx.getContentResolver();
		String title = mClassData.getClassDescription().getName();
		// Only the title is matched, so every event with that title is returned, whatever its date
		// or calendar.
		Cursor cur = cr.query(
				Uri.parse("content://com.android.calendar/events"),
				EVENT_PROJECTION,
				Events.TITLE + "=?", new String[] { title },
				null);

		// Get events matching that name
		List<Long> eventIDs = new ArrayList<Long>();
		while (cur.moveToNext()) {
			// Column 0 is Events._ID, the event row id, and that is the value collected in the
			// list.
			long calID = cur.getLong(0);
			String eventTitle = cur.getString(4);
			long eventDtStart = cur.getLong(5);
			long eventDtEnd = cur.getLong(6);
			Date eventStart = new Date(eventDtStart);
			// The start is logged as a Date, but the end is logged as raw milliseconds.
			Timber.i("Calendar Event (" + eventTitle + "/" + eventStart + "-" + eventDtEnd + ")");
			eventIDs.add(calID);
		}

		cur.close();

		return eventIDs;
	}

	/**
	 * Deletes, for each ClassData, the events whose title, DTSTART and DTEND equal its values.
	 * Errors are only logged. The callback is then always invoked with a null dialog and 0,
	 * whether or not anything was deleted.
	 */
	public static void removeClassesFromCalendar(final Context ctx,
			List<ClassData> classes, DialogInterface.OnClickListener callback) {

		try {
			final ContentResolver cr = ctx.getContentResolver();

			// Remove events matching title, start and end
            if (classes.size() > 0) {
                for (ClassData cData : classes) {
                    String title = cData.getClassDescription().getName();
                    long dtstart = cData.getStartDateTime().getTime();
                    long dtend = cData.getEndDateTime().getTime();

                    // The milliseconds are passed as string arguments, so an event matches only
                    // when its stored start and end are exactly the values the add path wrote from
                    // the same ClassData.
                    int i = cr.delete(
                            Uri.parse("content://com.android.calendar/events"),
                            Events.TITLE
                                    + "=? and "
                                    + Events.DTSTART
                                    + "=? and "
                                    + Events.DTEND
                                    + "=?",
                            new String[]{title, dtstart + "", dtend + ""});
                    Timber.i("Calendar Event removed (" + i + ")");
                }
            }

		} catch (Exception ex) {
			Timber.e(ex, "Fail to remove from calendar!");
		}

		// callback
		if (callback != null) {
			callback.onClick(null, 0);
		}

	}

	/**
	 * Same deletion as removeClassesFromCalendar, but it takes CalendarData items, such as those
	 * built by the add methods.
	 */
	public static void removeClassesFromoCalendar(List<CalendarData> calendarItems, final Context ctx,
			DialogInterface.OnClickListener callback) {

		try {
			final ContentResolver cr = ctx.getContentResolver();

			// Remove events matching title, start and end
			if (calendarItems.size() > 0) {
				for (CalendarData cData : calendarItems) {
					String title = cData.getTitle();
					long dtstart = cData.getStartTime().getTime();
					long dtend = cData.getEndTime().getTime();
					int i = cr.delete(
							Uri.parse("content://com.android.calendar/events"),
                            Events.TITLE
                                    + "=? and "
                                    + Events.DTSTART
                                    + "=? and "
                                    + Events.DTEND
                                    + "=?",
							new String[] { title, dtstart + "",
									dtend + "" });
					Timber.i("Calendar Event removed (" + i + ")");
				}
			}

		} catch (Exception ex) {
			Timber.e(ex, "Fail to remove from calendar!");
		}

		// callback
		if (callback != null) {
			callback.onClick(null, 0);
		}

	}

	/**
	 * Expands the schedule into one event per occurrence. Each occurrence ends on its own day at
	 * the schedule's end time; with no end time, the end equals the start.
	 */
	public static void addEnrollmentToUserCalendar(Context ctx,
			ClassSchedule mClassData, DialogInterface.OnClickListener callback) {

		List<CalendarData> list = new ArrayList<CalendarHelper.CalendarData>();

		// Get recurring class dates
		for (Date startDateTime : getEnrollmentDates(mClassData)) {
			// Set end date time
			Calendar calEnd = new GregorianCalendar();
			calEnd.setTime(startDateTime);
			if (mClassData.getEndTime() != null) {
				Calendar tmpCalEnd = new GregorianCalendar();
				tmpCalEnd.setTime(mClassData.getEndTime());
				// Only the hour and minute are taken from the end time. For example, an occurrence
				// starting Monday 18:00 with end time 19:30 ends Monday 19:30.
				calEnd.set(Calendar.HOUR_OF_DAY, tmpCalEnd.get(Calendar.HOUR_OF_DAY));
				calEnd.set(Calendar.MINUTE, tmpCalEnd.get(Calendar.MINUTE));
				calEnd.set(Calendar.SECOND, 0);
				calEnd.set(Calendar.MILLISECOND, 0);
			}

			// Create calendar data
			CalendarData c = new CalendarData();
			c.setTitle(mClassData.getClassDescription().getName());
			c.setStartTime(startDateTime);
			c.setEndTime(calEnd.getTime());
            String location = String.format("%s, %s", mClassData.getLocation()
                    .getAddress(), mClassData.getLocation().getAddress2());
            c.setLocation(location);
			if (mClassData.getClassDescription() != null) {
				c.setDescription(Html.fromHtml(mClassData.getClassDescription()
						.getDescription()).toString());
			}

			list.add(c);
		}

		addClassesToCalendar(list, callback, ctx);

	}

	/**
	 * Advance the specified {@link java.util.Calendar} one day at a time, until
	 * the desired day of the week has been reached.
	 * 
	 * @param c
	 *            A {@link java.util.Calendar}
	 * @param dayOfWeek
	 *            The desired day of the week.
	 */
	private static void moveCalendarUntilNextDayOfWeek(Calendar c,
			String dayOfWeek) {
		// %ta formats the abbreviated weekday name in the default locale, such as "Mon", and the
		// match ignores case. dayOfWeek must be one of those names, or the loop does not stop. If
		// the current day already matches, the calendar is left unchanged.
		while (!String.format("%ta", c.getTime()).equalsIgnoreCase(dayOfWeek)) {
			c.add(Calendar.DATE, 1);
		}
	}

	/**
	 * Returns the dates on which the scheduled class occurs, from the start
	 * date (or today, if later) until the end date.
	 * 
	 * @param mClassScheduleData
	 *            The class schedule with start/end dates, times and days of
	 *            the week
	 * @return A List of Date objects, one for each occurrence of the class.
	 */
	@SuppressLint("SimpleDateFormat")
	private static List<Date> getEnrollmentDates(ClassSchedule mClassScheduleData) {
		Date startDate = mClassScheduleData.getStartDate();
		Date endDate = mClassScheduleData.getEndDate();
		// Set start date as of today if given a date before today
		if (startDate.compareTo(Calendar.getInstance().getTime()) < 0) {
			// The clamped start is "now" including the current time, but the loop below replaces
			// the time with the class start time. So today's occurrence is still included even if
			// its start time has already passed.
			startDate = Calendar.getInstance().getTime();
		}
		List<Date> recurringDates = new ArrayList<Date>();
		Calendar startDateCalendar = new GregorianCalendar();
		Calendar startTimeCalendar = new GregorianCalendar();
		Calendar endDateTimeCalendar = new GregorianCalendar();
		// The upper bound is the end date at the class end time. Without an end time, the end
		// date's own time is used.
		endDateTimeCalendar.setTime(endDate);
        if (mClassScheduleData.getEndTime() != null) {
            Calendar tmpCal = new GregorianCalendar();
            tmpCal.setTime(mClassScheduleData.getEndTime());
            endDateTimeCalendar.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
            endDateTimeCalendar.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
            endDateTimeCalendar.set(Calendar.SECOND, 0);
            endDateTimeCalendar.set(Calendar.MILLISECOND, 0);
        }

        // The unclamped schedule start supplies only the time of day, and only when no separate
        // start time exists.
        startTimeCalendar.setTime(mClassScheduleData.getStartDate());
		if (mClassScheduleData.getStartTime() != null) {
			Calendar tmpCal = new GregorianCalendar();
			tmpCal.setTime(mClassScheduleData.getStartTime());
			startTimeCalendar.set(Calendar.HOUR_OF_DAY, tmpCal.get(Calendar.HOUR_OF_DAY));
			startTimeCalendar.set(Calendar.MINUTE, tmpCal.get(Calendar.MINUTE));
		}

		// Names of the days of the week on which the class takes place
		Map<String, Integer> daysOfWeekMap = mClassScheduleData.getDaysOfWeekString();
		Set<String> daysOfWeek = daysOfWeekMap.keySet();
		String[] daysOfWeekArray = new String[daysOfWeek.size()];
		daysOfWeekArray = daysOfWeek.toArray(daysOfWeekArray);

		// Iterate through the days. For each day of the week, find first
		// matching date, then increment by one week until the end date is
		// reached.
		for (String dayOfWeek : daysOfWeekArray) {
			// Start from the start date at the class start time
			startDateCalendar.setTime(startDate);
			startDateCalendar
					.set(Calendar.HOUR_OF_DAY, startTimeCalendar.get(Calendar.HOUR_OF_DAY));
			startDateCalendar
					.set(Calendar.MINUTE, startTimeCalendar.get(Calendar.MINUTE));
			startDateCalendar.set(Calendar.SECOND, 0);
			startDateCalendar.set(Calendar.MILLISECOND, 0);

			// Moves through the days until we hit the proper day of the week
			moveCalendarUntilNextDayOfWeek(startDateCalendar, dayOfWeek);

			// For the proper day of the week, count the number of recurrences
			// until
			// the recurrence date exceeds the end date
			while (startDateCalendar.compareTo(endDateTimeCalendar) <= 0) {
				// Add event
				recurringDates.add(startDateCalendar.getTime());
				// Increment by 1 week
				startDateCalendar.add(Calendar.WEEK_OF_YEAR, 1);
			}
		}

		return recurringDates;
	}

	@SuppressLint("SimpleDateFormat")
	public static String[] getMonthsOfTheYear() {
		String months[] = new String[12];
		SimpleDateFormat df = new SimpleDateFormat("MMM");
		Calendar cal = new GregorianCalendar();
		// Setting day 1 first stops the month change from rolling over. On the 31st, for example,
		// setting February would otherwise land in March and repeat a name.
		cal.set(Calendar.DATE, 1); // Set to 1st of the month
		for (int month = 0; month < 12; month++) {
			cal.set(Calendar.MONTH, month);
			// "MMM" gives the short month name in the default locale, and index 0 is January.
			months[month] = df.format(cal.getTime());
		}
		return months;
	}

	/**
	 * Clears the time of day using each field's actual minimum, which gives 00:00:00.000 and
	 * leaves the date unchanged.
	 */
	public static void setToMidnight(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMinimum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMinimum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMinimum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMinimum(Calendar.MILLISECOND));
	}
	
	/**
	 * Moves to the last millisecond of the same day, 23:59:59.999.
	 */
	public static void setToMaximum(Calendar calendar) {
		calendar.set(Calendar.HOUR_OF_DAY, calendar.getActualMaximum(Calendar.HOUR_OF_DAY));
		calendar.set(Calendar.MINUTE, calendar.getActualMaximum(Calendar.MINUTE));
		calendar.set(Calendar.SECOND, calendar.getActualMaximum(Calendar.SECOND));
		calendar.set(Calendar.MILLISECOND, calendar.getActualMaximum(Calendar.MILLISECOND));
	}
	
	/**
	 * Compares year and day of year only, each read in its own calendar's time zone, so the time
	 * of day does not matter.
	 */
	public static boolean isOnSameDay(Calendar day1, Calendar day2) {
		return (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR) && 
				day1.get(Calendar.DAY_OF_YEAR) == day2.get(Calendar.DAY_OF_YEAR));
	}
	
	/**
	 * Returns the whole-day distance, ignoring the time of day; the result is never negative and
	 * the order of the arguments does not matter. The inputs are cloned because the year loop
	 * below changes dayOne.
	 */
	public static int daysBetween(Calendar day1, Calendar day2){
	    Calendar dayOne = (Calendar) day1.clone(), 
	             dayTwo = (Calendar) day2.clone();
	    
	    int daysBetween = 0;
	    if (dayOne.get(Calendar.YEAR) == dayTwo.get(Calendar.YEAR)) {
	        daysBetween = Math.abs(dayOne.get(Calendar.DAY_OF_YEAR) - dayTwo.get(Calendar.DAY_OF_YEAR));
	    } else {
	        // The swap makes dayOne the later year, so the loop below only steps backward.
	        if (dayTwo.get(Calendar.YEAR) > dayOne.get(Calendar.YEAR)) {
	            //swap them
	            Calendar temp = dayOne;
	            dayOne = dayTwo;
	            dayTwo = temp;
	        }
	        
	        int extraDays = 0;
	        int dayOneDayOfYear = dayOne.get(Calendar.DAY_OF_YEAR);
	        // Each step moves back one year and adds that year's length. For example, day 2 of the
	        // year after a leap year, against day 365 of the leap year, gives 366 - 365 + 2 = 3.
	        while (dayOne.get(Calendar.YEAR) > dayTwo.get(Calendar.YEAR)) {
	            dayOne.add(Calendar.YEAR, -1);
	            // handle the case when we ventured into a leap year.
	            // The last year of the difference will always contain the extra day
	            // since we've passed into it.
	            int maxDay = dayOne.getActualMaximum(Calendar.DAY_OF_YEAR);
	            extraDays += maxDay;
	        }
	        
	        daysBetween = extraDays - dayTwo.get(Calendar.DAY_OF_YEAR) + dayOneDayOfYear;
	    }
	    return daysBetween;  
	}
}
