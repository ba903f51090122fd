package com.weldaza.fma.views.fragments.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

import com.weldaza.fma.R;

/**
 * Builds the business hours block of the contact screen: a title over one row per day, in the
 * map's order, with the day and its hours.
 */
public class ContactBusinessHoursViewFactory {

    /**
     * Static helper only; never instantiated.
     */
    private ContactBusinessHoursViewFactory() {
    }

    /**
     * @param businessHours hours text by day name
     */
    public static View getView(Context context, String title, Map<String, String> businessHours) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // No parent here, so the caller decides where the block goes.
        View view = inflater.inflate(R.layout.view_business_hours, null, false);
        ((TextView) view.findViewById(R.id.business_hours_title)).setText(title);
        ViewGroup rows = (ViewGroup) view.findViewById(R.id.business_hours_rows);
        // Rows follow the map's iteration order, so pass an ordered map to get the days in week
        // order. An empty map gives the title with no rows.
        for (Map.Entry<String, String> day : businessHours.entrySet()) {
            // The container is given as the parent so the row gets its layout params, but the row
            // is attached only by addView below.
            View row = inflater.inflate(R.layout.row_business_hours, rows, false);
            ((TextView) row.findViewById(R.id.business_hours_day)).setText(day.getKey());
            ((TextView) row.findViewById(R.id.business_hours_hours)).setText(day.getValue());
            rows.addView(row);
        }
        return view;
    }
}
