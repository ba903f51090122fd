package com.weldaza.fma.views.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.IconTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.MBOTab;
import com.weldaza.fma.util.DialogHelper;
import com.weldaza.fma.views.fragments.adapters.ClassArrayAdapter;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncClassAdapterProvider;
import com.weldaza.fma.views.fragments.adapters.providers.AsyncListAdapterProvider;
import com.weldaza.fma.views.fragments.dialogs.CalendarFragmentDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarDatePickerDialog;
import com.weldaza.fma.views.widgets.calendarview.CalendarView;
import com.joanzapata.android.iconify.Iconify;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The classes of a tab, by day. The header shows the first day of the list, with the previous
 * and next day on its sides and a calendar on a tap; the list holds the classes of the gym's
 * days-ahead setting from that day, and "show more days" at its end adds the following days.
 */
public class ScheduleClasses extends ScheduleMainAbstract {

    private TextView dateLabel;
    private IconTextView previousDay;

    /**
     * True while the list of a new first day is loading, so that it scrolls to its first class.
     * A reload of the same day (coming back from a class) keeps the list where it was.
     */
    private boolean scrollToFirstClass;

    @Override
    protected int getLayoutResource() {
        return R.layout.fragment_schedule_classes;
    }

    @Override
    protected AsyncListAdapterProvider createProvider(MBOTab tab) {
        return new AsyncClassAdapterProvider(getActivity(), credentialsManager, tab);
    }

    @Override
    protected String getEmptyMessage() {
        return getString(R.string.screens_b_schedule_no_classes);
    }

    @Override
    public void onViewCreated(View view, android.os.Bundle savedInstanceState) {
        dateLabel = (TextView) view.findViewById(R.id.schedule_date);
        previousDay = (IconTextView) view.findViewById(R.id.schedule_previous_day);
        // dateLabel and previousDay must be bound here before updateDateHeader, which uses both.
        IconTextView nextDay = (IconTextView) view.findViewById(R.id.schedule_next_day);
        previousDay.setText(Iconify.IconValue.fa_chevron_left.formattedName());
        nextDay.setText(Iconify.IconValue.fa_chevron_right.formattedName());

        previousDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveStartDate(-1);
            }
        });
        nextDay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveStartDate(1);
            }
        });
        dateLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCalendar();
            }
        });
        updateDateHeader();
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected void onListViewCreated(ListView listView) {
        View moreDays = LayoutInflater.from(getActivity()).inflate(R.layout.schedule_more_days_row, listView, false);
        moreDays.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadMoreDays();
            }
        });
        // Added as not selectable, so a tap on it is not a list item click. Only its own listener
        // handles it and loads more days.
        listView.addFooterView(moreDays, null, false);
    }

    /**
     * Starts the list over on startDate: the provider clears the list on its next response.
     */
    @Override
    protected void loadData() {
        if (adapter == null) {
            scrollToFirstClass = true;
        }
        super.loadData();
    }

    private void loadMoreDays() {
        // Waits for the days being loaded, so that pages come in order.
        if (refreshLayout.isRefreshing()) {
            return;
        }
        ((AsyncClassAdapterProvider) provider).addMoreDays();
        // Set before the request starts, so a second tap while it runs is ignored by the check
        // above.
        refreshLayout.setRefreshing(true);
        provider.startRequest();
    }

    @Override
    protected void onListLoaded(ListAdapter listAdapter) {
        if (scrollToFirstClass) {
            scrollToFirstClass = false;
            int position = ((ClassArrayAdapter) listAdapter).getFirstActiveItemPosition();
            // A position at or past the count selects nothing, and the list stays where it is.
            if (position < listAdapter.getCount()) {
                getListView().setSelection(position);
            }
        }
    }

    private void moveStartDate(int days) {
        // Goes through setStartDate, so moving back past today lands on today.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.add(Calendar.DAY_OF_YEAR, days);
        setStartDate(calendar);
    }

    private void showCalendar() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        CalendarFragmentDialog dialog = CalendarFragmentDialog.newInstance(new CalendarDatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(CalendarView view, int year, int monthOfYear, int dayOfMonth) {
                // The dialog is given the zero-based Calendar.MONTH, and monthOfYear goes straight
                // into GregorianCalendar, which also takes zero-based months.
                setStartDate(new GregorianCalendar(year, monthOfYear, dayOfMonth));
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        DialogHelper.showFragmentDialog(getActivity(), dialog);
    }

    /**
     * Past days are not offered: a day before today starts the list on today.
     */
    private void setStartDate(Calendar day) {
        if (day.getTime().before(today())) {
            startDate = today();
        } else {
            startDate = day.getTime();
        }
        updateDateHeader();
        // Every new first day scrolls to its first class, even when the adapter already exists.
        scrollToFirstClass = true;
        loadData();
    }

    private void updateDateHeader() {
        dateLabel.setText(DateFormat.getDateInstance(DateFormat.FULL).format(startDate));
        // On today there is no earlier day to go to. INVISIBLE keeps the arrow's space, so the
        // header does not shift when it hides.
        previousDay.setEnabled(startDate.after(today()));
        previousDay.setVisibility(startDate.after(today()) ? View.VISIBLE : View.INVISIBLE);
    }
}
