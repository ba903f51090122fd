/*
 * Sorts session types by name, ignoring case, before handing them to SectionArrayAdapter. Its
 * sectionizer files each type under the upper-cased first character of the trimmed name, so sorted
 * input yields headers in letter order. createItemViewHolder fills a SessionTypeHolder once per
 * new row_session_type view, and bindItemView reads it back to show the name and length. A null
 * empty-section text hides sections that have no items shown.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.IconTextView;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.model.SessionType;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * The appointment types to book, in alphabetical order under the initial letter of their name.
 * Each row shows the name, on at most descriptionLines lines (0: no limit), and the usual length.
 */
public class SessionTypesSectionAdapter extends SectionArrayAdapter<SessionType> {

    private static final Comparator<SessionType> BY_NAME = new Comparator<SessionType>() {
        @Override
        public int compare(SessionType lhs, SessionType rhs) {
            // A null name counts as an empty string, so such types sort before all named ones.
            return nameOf(lhs).compareToIgnoreCase(nameOf(rhs));
        }
    };

    private final int descriptionLines;

    public SessionTypesSectionAdapter(Context context, List<SessionType> sessionTypes, int descriptionLines) {
        // The list is sorted before it reaches the superclass, because sections come in the order
        // their first item is met.
        super(context, R.layout.appointment_header_row, android.R.id.text1, sortedByName(sessionTypes),
                new Sectionizer<SessionType>() {
                    @Override
                    public String getSection(SessionType item) {
                        // A null or blank name gives the empty section, which SectionArrayAdapter
                        // shows without a header row.
                        String name = nameOf(item).trim();
                        return name.length() > 0 ? name.substring(0, 1).toUpperCase(Locale.getDefault()) : "";
                    }
                });
        this.descriptionLines = descriptionLines;
    }

    /** Adds session types after the ones already there, sorted by name. */
    @Override
    public void addAllItems(Collection<? extends SessionType> items) {
        // Only the new batch is sorted. With "Massage" already present, adding "Aerobics" puts
        // section A after M, and a new "Mobility" joins M after "Massage".
        super.addAllItems(sortedByName(items));
    }

    @Override
    protected int getItemResource(int position) {
        return R.layout.row_session_type;
    }

    @Override
    protected void createItemViewHolder(int position, View convertView) {
        SessionTypeHolder holder = new SessionTypeHolder();
        holder.name = (TextView) convertView.findViewById(R.id.session_type_name);
        holder.length = (TextView) convertView.findViewById(R.id.session_type_length);
        IconTextView arrow = (IconTextView) convertView.findViewById(R.id.session_type_arrow);
        arrow.setText(Iconify.IconValue.fa_chevron_right.formattedName());
        // descriptionLines is fixed for the adapter, so setting the limit when the view is created
        // also covers every later reuse of that view.
        if (descriptionLines > 0) {
            holder.name.setMaxLines(descriptionLines);
            holder.name.setEllipsize(TextUtils.TruncateAt.END);
        }
        convertView.setTag(holder);
    }

    @Override
    protected void bindItemView(int position, View convertView, ViewGroup parent, int viewType) {
        SessionTypeHolder holder = (SessionTypeHolder) convertView.getTag();
        // bindItemView is called only for item rows, so getItem gives a session type here rather
        // than null.
        SessionType sessionType = getItem(position);
        // The name is parsed as HTML, so markup and entities in the name render as formatting.
        holder.name.setText(Html.fromHtml(nameOf(sessionType)));
        Integer length = sessionType.getDefaultTimeLength();
        // Both branches set the visibility because a recycled row may still hide or show the
        // length from its last item; a null, zero or negative length hides it.
        if (length != null && length > 0) {
            holder.length.setText(getContext().getString(R.string.views_session_type_length, length));
            holder.length.setVisibility(View.VISIBLE);
        } else {
            holder.length.setVisibility(View.GONE);
        }
    }

    @Override
    protected CharSequence getEmptySectionText() {
        // Returning null makes SectionArrayAdapter skip any section with no items to show.
        return null;
    }

    private static String nameOf(SessionType sessionType) {
        return sessionType.getName() != null ? sessionType.getName() : "";
    }

    private static List<SessionType> sortedByName(Collection<? extends SessionType> sessionTypes) {
        List<SessionType> sorted = new ArrayList<SessionType>();
        // A null collection gives an empty list, which sorting leaves empty.
        if (sessionTypes != null) {
            sorted.addAll(sessionTypes);
        }
        Collections.sort(sorted, BY_NAME);
        return sorted;
    }

    private static class SessionTypeHolder {
        TextView name;
        TextView length;
    }
}
