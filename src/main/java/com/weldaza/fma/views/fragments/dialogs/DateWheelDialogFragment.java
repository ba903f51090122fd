/*
 * Shows a dialog of day, month and year wheels that edits a Calendar and reports the chosen date
 * to an OnDateSetListener when OK is pressed. newInstance stores the start date in a static
 * Calendar shared by every instance. onCreateDialog reads the title, field mask and year range
 * from the arguments, orders the wheels by the locale's date format and binds them. Each wheel
 * listener updates both its own number field and the calendar. The month and day listeners call
 * verifyValidDate so the day wheel does not stay past the month's end.
 */
package com.weldaza.fma.views.fragments.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.EngageDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldaza.fma.R;
import com.weldaza.fma.util.CalendarHelper;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.DateArrayAdapter;
import com.weldaza.fma.views.fragments.adapters.DateNumericAdapter;

import java.util.Calendar;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.WheelView;

public class DateWheelDialogFragment extends DialogFragment {

	/**
	 * Bit flags combined into the fields mask; for example MONTH | YEAR = 6 shows only the month
	 * and year wheels.
	 */
	public static int DAY = 1, MONTH = 2, YEAR = 4;
	/**
	 * Static, so all instances share one calendar. It is the caller's defaultDate object itself,
	 * which the wheels then change.
	 */
	private static Calendar calendar;
	private ViewGroup mSpinners;
	private WheelView day, month, year;
	private DatePickerDialog.OnDateSetListener dateChangeListener;
	/**
	 * Values reported on OK: monthNum is zero-based like Calendar.MONTH, and dayNum is the day of
	 * the month counted from 1.
	 */
	private int monthNum, dayNum, yearNum;

	public static DateWheelDialogFragment newInstance(int title, int minusYears, int plusYears,
			Calendar defaultDate, DatePickerDialog.OnDateSetListener listener, int fields) {
		
		calendar = defaultDate == null ? Calendar.getInstance() : defaultDate;

		DateWheelDialogFragment frag = new DateWheelDialogFragment();
		Bundle args = new Bundle();

		frag.dateChangeListener = listener;
		args.putInt("title", title);
		args.putInt("fields", fields);
		args.putInt("minusYears", minusYears);
		args.putInt("plusYears", plusYears);
		frag.setArguments(args);
		return frag;
	}

    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        EngageDialog.Builder builder = DialogHelper.getDialogBuilder(getActivity());
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.expiration_date_picker, (ViewGroup) getView(), false);
		Bundle b = getArguments();
		// Defaults to all three wheels when no arguments were set.
		int fields = DAY | MONTH | YEAR;
		int minusYears = 0, plusYears = 0;
		if (b != null) {
			builder.setTitle(b.getInt("title"));
			fields = b.getInt("fields");
			minusYears = b.getInt("minusYears");
			plusYears = b.getInt("plusYears");
		}
		mSpinners = (ViewGroup) v.findViewById(R.id.spinners);
		month = (WheelView) v.findViewById(R.id.month);
		day = (WheelView) v.findViewById(R.id.day);
		year = (WheelView) v.findViewById(R.id.year);
		reorderSpinners();

		if (calendar == null) {
			calendar = Calendar.getInstance();
		}

		// With the day wheel hidden, pinning day 1 keeps later month changes from rolling over
		// into the next month.
		if ((DAY & fields) == 0) {
			calendar.set(Calendar.DAY_OF_MONTH, 1);
		}

		// init day
		final String[] days = new String[31];
		for (int i = 0; i < days.length; ++i) {
			days[i] = String.format("%d", i + 1);
		}
        int curDay = calendar.get(Calendar.DAY_OF_MONTH);
        dayNum = curDay;
		// Wheel index i shows day i + 1, so day 31 sits at index 30.
		day.setViewAdapter(new DateArrayAdapter(getActivity(), days, curDay - 1));
		day.setCurrentItem(curDay - 1 );
		day.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                dayNum = Integer.valueOf(days[newValue]);
                int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // The calendar day is set only when it is below the month's maximum.
                // verifyValidDate then handles days past the maximum.
                if(dayNum < maxDayOfMonth) {
                    calendar.set(Calendar.DAY_OF_MONTH, dayNum);
                }
                verifyValidDate();
            }
        });

		// init month
		int curMonth = calendar.get(Calendar.MONTH);
        monthNum = curMonth;
		String months[] = CalendarHelper.getMonthsOfTheYear();
		month.setViewAdapter(new DateArrayAdapter(getActivity(), months, curMonth));
		month.setCurrentItem(curMonth);
		month.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                monthNum = newValue;
                // Setting day 1 first stops the month change from overflowing, since day 31 moved
                // straight into a 30-day month would roll into the following month. The day is
                // then clamped, so dayNum 31 in a 30-day month sets day 30 in the calendar.
                calendar.set(Calendar.DAY_OF_MONTH, 1);
                calendar.set(Calendar.MONTH, newValue);
                calendar.set(Calendar.DAY_OF_MONTH, Math.min(dayNum, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                verifyValidDate();
            }
        });

		// init year
		int curYear = Calendar.getInstance().get(Calendar.YEAR);
		final int minYear = curYear - minusYears;
		int maxYear = curYear + plusYears;
        yearNum = calendar.get(Calendar.YEAR);
		year.setViewAdapter(new DateNumericAdapter(getActivity(), minYear, maxYear, yearNum, "%d"));
		year.setCurrentItem(yearNum - minYear);
		year.addChangingListener(new OnWheelChangedListener() {
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                yearNum = minYear + newValue;
                // Changing the year does not call verifyValidDate.
                calendar.set(Calendar.YEAR, yearNum);
            }
        });

		changeWheelVisibility(fields);

		builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_NEUTRAL) {
                    if (dateChangeListener != null) {
                        // The view argument is passed as null.
                        dateChangeListener.onDateSet(null, yearNum, monthNum, dayNum);
                    }
                }
            }
        });
		builder.setView(v);

		return builder.create();
    }
	
	/**
	 * Certain months can cause a day to become invalid, such as moving from January, 31, 2001 to February. In that case the day wheel is stepped back until the selected day fits the month.
	 */
	private void verifyValidDate(){
        int maxDayOfMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Index dayNum - 2 holds day dayNum - 1, so this moves the wheel back one day, animated.
        if(dayNum > maxDayOfMonth) {
            day.setCurrentItem(dayNum - 2, true);
        }
    }

	private void changeWheelVisibility(int fields) {
		day.setVisibility(((DAY & fields) == DAY) ? View.VISIBLE : View.GONE);
		month.setVisibility(((MONTH & fields) == MONTH) ? View.VISIBLE : View.GONE);
		year.setVisibility(((YEAR & fields) == YEAR) ? View.VISIBLE : View.GONE);
	}

	private void reorderSpinners() {
		mSpinners.removeAllViews();
		// getDateFormatOrder gives the locale's order of day, month and year characters. The
		// wheels are re-added in that order, and any other character throws
		// IllegalArgumentException.
		char[] order = DateFormat.getDateFormatOrder(getActivity());
		final int spinnerCount = order.length;
		for (int i = 0; i < spinnerCount; i++) {
			switch (order[i]) {
			case DateFormat.DATE:
				mSpinners.addView(day);
				break;
			case DateFormat.MONTH:
				mSpinners.addView(month);
				break;
			case DateFormat.YEAR:
				mSpinners.addView(year);
				break;
			default:
				throw new IllegalArgumentException();
			}
		}
	}

}
