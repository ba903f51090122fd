/*
 * Shows each ReservationCellInfo in a row_reservation view with its title, its value and an
 * optional chevron. The first getView call for a new row view looks up its three views, sets the
 * chevron glyph and keeps them in a ReservationHolder tag. Later calls on a recycled view take the
 * holder back and only set the texts and the arrow's visibility.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.views.ReservationCellInfo;
import com.joanzapata.android.iconify.Iconify;

import java.util.List;

/**
 * Rows of a booking form (recurrence, dates, notes...): a title, its current value, and an arrow
 * on the rows that open a picker. The caller changes the cells and calls notifyDataSetChanged.
 */
public class ReservationArrayAdapter extends ArrayAdapter<ReservationCellInfo> {

    private final LayoutInflater inflater;

    public ReservationArrayAdapter(Context context, List<ReservationCellInfo> cells) {
        // ArrayAdapter keeps this list itself rather than a copy, so the caller's edits to the
        // cells show after notifyDataSetChanged.
        super(context, R.layout.row_reservation, cells);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ReservationHolder holder;
        if (view == null) {
            view = inflater.inflate(R.layout.row_reservation, parent, false);
            holder = new ReservationHolder();
            holder.title = (TextView) view.findViewById(R.id.reservation_title);
            holder.text = (TextView) view.findViewById(R.id.reservation_text);
            holder.arrow = (IconTextView) view.findViewById(R.id.reservation_arrow);
            // The glyph is the same on every row, so it is set once per inflated view; binding
            // only switches its visibility.
            holder.arrow.setText(Iconify.IconValue.fa_chevron_right.formattedName());
            view.setTag(holder);
        } else {
            // Every view this adapter inflates gets a holder tag, so a recycled view from this
            // list always carries one.
            holder = (ReservationHolder) view.getTag();
        }

        ReservationCellInfo cell = getItem(position);
        holder.title.setText(cell.getTitle());
        holder.text.setText(cell.getText());
        // INVISIBLE rather than GONE keeps the arrow's space, so the row's layout does not shift
        // between rows with and without an arrow.
        holder.arrow.setVisibility(cell.isShowArrow() ? View.VISIBLE : View.INVISIBLE);
        return view;
    }

    private static class ReservationHolder {
        TextView title;
        TextView text;
        IconTextView arrow;
    }
}
