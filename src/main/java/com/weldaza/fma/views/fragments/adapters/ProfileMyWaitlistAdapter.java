/*
 * List adapter of WaitlistEntry rows. getView reuses rows through a holder kept in the tag and
 * fills each row with the start day and the start time, optionally followed by the class length in
 * minutes. It also fills the HTML class name, a staff and location line, and the waitlist place,
 * shown in a success color, or an unconfirmed note in a neutral color. showClassDuration is fixed
 * at construction and decides for every row whether the length is added.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.WaitlistEntry;
import com.weldaza.fma.util.DateFormatHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * The classes the client is waitlisted for: day and time, class, teacher and location, the place
 * on the waitlist (or that the place is not confirmed yet), and the class length when shown.
 */
public class ProfileMyWaitlistAdapter extends ArrayAdapter<WaitlistEntry> {

    private final LayoutInflater inflater;
    private final boolean showClassDuration;
    /**
     * Fixed pattern of weekday abbreviation, day and month abbreviation, with names in the default
     * locale; the year is not shown.
     */
    private final DateFormat dateFormatter = new SimpleDateFormat("EEE dd MMM");
    private final DateFormat timeFormatter = DateFormatHelper.getSupportedTimeFormatter();

    public ProfileMyWaitlistAdapter(Context context, List<WaitlistEntry> entries, boolean showClassDuration) {
        super(context, R.layout.row_profile_mywaitlist, entries);
        this.inflater = LayoutInflater.from(context);
        this.showClassDuration = showClassDuration;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        WaitlistHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.row_profile_mywaitlist, parent, false);
            holder = new WaitlistHolder();
            holder.date = (TextView) view.findViewById(R.id.waitlist_date);
            holder.time = (TextView) view.findViewById(R.id.waitlist_time);
            holder.name = (TextView) view.findViewById(R.id.waitlist_class_name);
            holder.details = (TextView) view.findViewById(R.id.waitlist_details);
            holder.position = (TextView) view.findViewById(R.id.waitlist_position);
            view.setTag(holder);
        } else {
            holder = (WaitlistHolder) view.getTag();
        }

        Context context = getContext();
        WaitlistEntry entry = getItem(position);
        Date start = entry.getStartDateTime();
        Date end = entry.getEndDateTime();

        holder.date.setText(start != null ? dateFormatter.format(start) : null);
        String time = start != null ? timeFormatter.format(start) : "";
        // The length is added only when both times exist and end is after start, so a missing or
        // reversed end never gives zero or negative minutes.
        if (showClassDuration && start != null && end != null && end.after(start)) {
            // Integer division drops the seconds: 9:00 to 10:15 is 4,500,000 ms, and divided by
            // 60000 that gives 75 minutes.
            long minutes = (end.getTime() - start.getTime()) / 60000;
            time = context.getString(R.string.views_waitlist_time_duration, time, minutes);
        }
        holder.time.setText(time);
        holder.name.setText(entry.getName() != null ? Html.fromHtml(entry.getName()) : null);

        StringBuilder details = new StringBuilder();
        if (entry.getStaff() != null && entry.getStaff().getName() != null) {
            // Appending the parsed HTML keeps only its characters, so entities are decoded but
            // styling is dropped; the location name is appended as it is.
            details.append(Html.fromHtml(entry.getStaff().getName()));
        }
        if (entry.getLocation() != null && entry.getLocation().getName() != null) {
            if (details.length() > 0) {
                // The separator goes only between two parts: staff and location give "staff |
                // location", and either one alone gives just that name.
                details.append(" | ");
            }
            details.append(entry.getLocation().getName());
        }
        holder.details.setText(details);
        // Hidden when both parts are missing, and made visible again when a recycled row gets an
        // entry that has them.
        holder.details.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);

        // Position 0 means the place on the waitlist is not confirmed yet.
        if (entry.getPosition() > 0) {
            holder.position.setText(context.getString(R.string.views_waitlist_position, entry.getPosition()));
            holder.position.setTextColor(ContextCompat.getColor(context, R.color.successAction));
        } else {
            // Any position not above 0, negative ones included, takes this branch; text and color
            // are set in both branches so a recycled row never keeps the other state's color.
            holder.position.setText(R.string.views_waitlist_unconfirmed);
            holder.position.setTextColor(ContextCompat.getColor(context, R.color.neutralAction));
        }
        return view;
    }

    private static class WaitlistHolder {
        TextView date;
        TextView time;
        TextView name;
        TextView details;
        TextView position;
    }
}
