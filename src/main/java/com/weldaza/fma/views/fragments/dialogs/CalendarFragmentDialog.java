package com.weldaza.fma.views.fragments.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;

/**
 * Shows a CalendarDatePickerDialog opening on the given date; the picked date goes to the
 * listener.
 */
public class CalendarFragmentDialog extends DialogFragment {

    private static final String ARG_YEAR = "year";
    private static final String ARG_MONTH = "month";
    private static final String ARG_DAY = "day";

    /** Held in a field, not in the arguments, so it is lost if the fragment is recreated. */
    private CalendarDatePickerDialog.OnDateSetListener listener;

    /**
     * @param monthOfYear 0-based, as in Calendar
     */
    public static CalendarFragmentDialog newInstance(CalendarDatePickerDialog.OnDateSetListener listener,
                                                     int year, int monthOfYear, int dayOfMonth) {
        CalendarFragmentDialog frag = new CalendarFragmentDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_YEAR, year);
        // Stored as given, 0-based, and passed on unchanged.
        args.putInt(ARG_MONTH, monthOfYear);
        args.putInt(ARG_DAY, dayOfMonth);
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // The opening date is read from the arguments, so a recreated dialog opens on the same
        // date.
        return new CalendarDatePickerDialog(getActivity(), listener, args.getInt(ARG_YEAR),
                args.getInt(ARG_MONTH), args.getInt(ARG_DAY));
    }
}
