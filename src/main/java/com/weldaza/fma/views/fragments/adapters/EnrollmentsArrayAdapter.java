/*
 * Shows class schedules as rows with a class name, trainer, date range, time range and days of
 * week, reusing one row layout through a holder in the view tag. The time and date formatters are
 * built once in the constructor and reused by every bind. Gym settings decide the trainer label's
 * visibility, but only when a holder is created.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.ClassSchedule;
import com.weldaza.fma.model.GymSettings;
import com.weldaza.fma.model.Staff;
import com.weldaza.fma.util.DateFormatHelper;
import com.weldaza.fma.util.StringUtil;

import java.text.DateFormat;
import java.util.List;
import java.util.Set;

public class EnrollmentsArrayAdapter extends ArrayAdapter<ClassSchedule> {
    private Context context;
    /**
     * Comes from DateFormatHelper, while dates use the default locale's SHORT style.
     */
    private final DateFormat timeFormatter;
    private final DateFormat dateFormatter;

    private GymSettings gymSettings;

    public EnrollmentsArrayAdapter(Context context, List<ClassSchedule> objects, GymSettings settings) {
        super(context, 0, objects);

        this.context = context;
        this.gymSettings = settings;
        this.timeFormatter = DateFormatHelper.getSupportedTimeFormatter();
        this.dateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Context ctx = getContext();

        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies the row's layout params without
            // adding it to the list.
            convertView = layoutInflater.inflate(R.layout.enrollment_row, parent, false);
            createHolder(convertView);
        }

        bindView(position, convertView, parent);

        return convertView;
    }

    public void createHolder(View convertView) {
        EnrollmentHolder holder = new EnrollmentHolder();
        holder.enrollmentName = (TextView) convertView.findViewById(R.id.enrollment_name);
        holder.enrollmentTrainer = (TextView) convertView.findViewById(R.id.enrollment_trainer);
        holder.enrollmentDateRange = (TextView) convertView.findViewById(R.id.enrollment_date_range);
        holder.enrollmentTime = (TextView) convertView.findViewById(R.id.enrollment_time);
        holder.enrollmentDaysOfWeek = (TextView) convertView.findViewById(R.id.enrollment_days_of_week);
        holder.row = convertView.findViewById(R.id.class_row);

        // A null setting counts as false; INVISIBLE keeps the trainer's space so the other fields
        // don't shift. Because this runs at holder creation, recycled rows keep the visibility
        // chosen then.
        if (gymSettings.isInstructorNameAvailable() != null && gymSettings.isInstructorNameAvailable()) {
            holder.enrollmentTrainer.setVisibility(View.VISIBLE);
        } else {
            holder.enrollmentTrainer.setVisibility(View.INVISIBLE);
        }
        convertView.setTag(holder);
    }

    public void bindView(int position, View convertView, ViewGroup parent) {
        EnrollmentHolder holder = (EnrollmentHolder) convertView.getTag();
        ClassSchedule item = getItem(position);
        // Only an availability of exactly TRUE enables the row; null or FALSE disables it.
        holder.row.setEnabled(isRowEnabled(item));
        String startStrTime;
        // A missing start shows the "to be determined" string and a missing end shows nothing, so
        // with neither set the text becomes that string followed by " - ".
        if (item.getStartTime() != null) {
            startStrTime = timeFormatter.format(item.getStartTime());
        } else {
            startStrTime = context.getString(R.string.enrollment_time_tbd);
        }

        String endStrTime;
        if (item.getEndTime() != null) {
            endStrTime = timeFormatter.format(item.getEndTime());
        } else {
            endStrTime = "";
        }

        // Start and end dates are formatted unconditionally, so both must be present.
        String startStrDate = dateFormatter.format(item.getStartDate());
        String endStrDate = dateFormatter.format(item.getEndDate());
        String dateRange = String.format("%s - %s", startStrDate, endStrDate);
        String time = String.format("%s - %s", startStrTime, endStrTime);


        holder.enrollmentName.setText(item.getClassDescription().getName());
        holder.enrollmentDateRange.setText(dateRange);
        holder.enrollmentTime.setText(time);

        String trainerName = "";
        Staff staff = item.getStaff();
        if (staff != null) {
            // Html.fromHtml turns markup and entities in the staff name into plain text; the empty
            // default clears a recycled row's trainer.
            trainerName = Html.fromHtml(staff.getName()).toString();
        }
        holder.enrollmentTrainer.setText(trainerName);

        // The day labels are the map's keys, joined in its iteration order, so keys "Mon" and
        // "Wed" give "Mon - Wed".
        Set<String> days = item.getDaysOfWeekString().keySet();
        String[] dayArray = new String[days.size()];
        dayArray = days.toArray(dayArray);
        holder.enrollmentDaysOfWeek.setText(StringUtil.join(dayArray, " - "));
    }

    private boolean isRowEnabled( ClassSchedule item ) {
        // Boolean.TRUE.equals treats a null availability as false without unboxing.
        return Boolean.TRUE.equals(item.getIsAvailable());
    }

    private class EnrollmentHolder {
        TextView enrollmentName;
        TextView enrollmentTrainer;
        TextView enrollmentDateRange;
        TextView enrollmentTime;
        TextView enrollmentDaysOfWeek;
        View row;
    }
}
