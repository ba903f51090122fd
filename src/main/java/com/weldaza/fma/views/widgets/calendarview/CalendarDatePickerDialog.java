package com.weldaza.fma.views.widgets.calendarview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weldaza.fma.R;

/**
 * A date picker dialog showing a month calendar, in the app's dialog theme. OK hands the picked
 * date to the listener; cancel closes the dialog.
 */
public class CalendarDatePickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    /** Receives the picked date; monthOfYear is 0-based, as in Calendar. */
    public interface OnDateSetListener {
        void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth);
    }

    private final CalendarView calendarView;
    private final OnDateSetListener listener;

    /**
     * The dialog opens on the given date; monthOfYear is 0-based.
     */
    public CalendarDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear,
                                    int dayOfMonth) {
        super(context, R.style.FMAAlertDialogTheme);
        this.listener = listener;

        // getContext() is wrapped in the dialog style, so the calendar and button labels take the
        // dialog theme rather than the caller's.
        Context themedContext = getContext();
        calendarView = new CalendarView(themedContext);
        calendarView.updateDate(year, monthOfYear, dayOfMonth);
        setView(calendarView);
        setButton(BUTTON_POSITIVE, themedContext.getString(android.R.string.ok), this);
        setButton(BUTTON_NEGATIVE, themedContext.getString(android.R.string.cancel), this);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel needs no work here, because AlertDialog dismisses itself after any button. A null
        // listener is allowed and makes OK just close the dialog.
        if (which == BUTTON_POSITIVE && listener != null) {
            // The date is read when OK is pressed, so it is the day last tapped, not the opening
            // date.
            listener.onDateSet(calendarView, calendarView.getYear(), calendarView.getMonth(),
                    calendarView.getDayOfMonth());
        }
    }
}
