/*
 * List adapter of Perk rows, each showing an HTML title, an optional HTML description and a
 * pluralized points count. The constructor keeps its own list, so later addAllItems calls change
 * the adapter's list and not the caller's. getView reuses rows through a holder of the three text
 * views kept in the row's tag.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.Perk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Perkville perks, each row showing the title, the description and the points. Rows are
 * checkable, for choosing the perk to redeem.
 */
public class PerksArrayAdapter extends ArrayAdapter<Perk> {

    private final LayoutInflater inflater;

    /**
     * @param perks the first perks (copied); null starts an empty list
     */
    public PerksArrayAdapter(Context context, List<Perk> perks) {
        // ArrayAdapter's add and addAll need a list that can grow, so a private ArrayList is
        // passed instead of whatever list type the caller gave.
        super(context, R.layout.row_perk, perks != null ? new ArrayList<Perk>(perks) : new ArrayList<Perk>());
        inflater = LayoutInflater.from(context);
    }

    /** Adds perks after the ones already listed. */
    public void addAllItems(Collection<? extends Perk> perks) {
        // ArrayAdapter.addAll appends at the end and, with the default notify setting, tells the
        // list to redraw.
        addAll(perks);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        PerkHolder holder;
        // A row is inflated only when no recycled view is given; the holder goes into the tag so
        // reused rows skip the view lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.row_perk, parent, false);
            holder = new PerkHolder();
            holder.title = (TextView) view.findViewById(R.id.perk_title);
            holder.description = (TextView) view.findViewById(R.id.perk_description);
            holder.points = (TextView) view.findViewById(R.id.perk_points);
            view.setTag(holder);
        } else {
            holder = (PerkHolder) view.getTag();
        }

        Perk perk = getItem(position);
        holder.title.setText(perk.getTitle() != null ? Html.fromHtml(perk.getTitle()) : null);
        // Visibility is set in both branches because a recycled row may still carry the previous
        // perk's hidden or shown description.
        if (TextUtils.isEmpty(perk.getDescription())) {
            holder.description.setVisibility(View.GONE);
        } else {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(Html.fromHtml(perk.getDescription()));
        }
        // getPoints is used both as the quantity that picks the plural form and as the number
        // filled into it.
        holder.points.setText(getContext().getResources().getQuantityString(R.plurals.views_perk_points,
                perk.getPoints(), perk.getPoints()));
        return view;
    }

    private static class PerkHolder {
        TextView title;
        TextView description;
        TextView points;
    }
}
