package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.weldaza.fma.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list of items grouped under section headers. The sectionizer names each item's section;
 * sections come in the order they are first met, whether added with addSections or taken from
 * the items, and each shows all of its items in their order. A section with no items shows the
 * subclass's empty-section text under its header, or nothing at all when that text is null. A
 * section with an empty name gets no header row. Without a sectionizer the items are listed
 * without headers. Section names are matched ignoring case.
 *
 * The adapter keeps its own copy of the items; subclasses may narrow what is shown with
 * filteredItems.
 *
 * Subclasses give the item rows: getItemResource, createItemViewHolder for a new row view and
 * bindItemView each time a row is shown.
 *
 * @param <T> the items
 */
public abstract class SectionArrayAdapter<T> extends ArrayAdapter<T> {

    /** View type of item rows, unless a subclass gives its own. */
    protected static final int VIEW_TYPE_ITEM = 0;
    /** View type of section header and empty-section rows. */
    protected static final int VIEW_TYPE_HEADER = 1;

    /**
     * Row kinds, separate from view types: header and empty-section rows share VIEW_TYPE_HEADER
     * and are told apart by their tags.
     */
    private static final int ROW_ITEM = 0;
    private static final int ROW_HEADER = 1;
    private static final int ROW_EMPTY = 2;

    /** Tags of the header and empty-section views, so that they are never taken for item rows. */
    private static final Object HEADER_TAG = new Object();
    private static final Object EMPTY_TAG = new Object();

    /**
     * Gives the name of an item's section.
     */
    public interface Sectionizer<T> {
        String getSection(T item);
    }

    private final int headerResource;
    private final int headerTextViewResourceId;
    private final Sectionizer<T> sectionizer;
    private final LayoutInflater inflater;

    private final ArrayList<T> originalItems = new ArrayList<T>();
    private final List<String> sections = new ArrayList<String>();
    private List<Row<T>> rows = new ArrayList<Row<T>>();
    /** Rows made by filterItems, shown from the next notifyDataSetChanged. */
    private volatile List<Row<T>> pendingRows;
    private boolean notifyOnChange = true;

    /**
     * @param headerResource           layout of a section header row
     * @param headerTextViewResourceId the TextView of that layout showing the section name
     * @param objects                  the first items (copied; may be null)
     * @param sectionizer              names each item's section; null for a list without sections
     */
    public SectionArrayAdapter(Context context, int headerResource, int headerTextViewResourceId,
                               List<T> objects, Sectionizer<T> sectionizer) {
        // The list given to ArrayAdapter stays empty; the content lives in originalItems and rows,
        // which getCount, getItem and getPosition read.
        super(context, headerResource, headerTextViewResourceId, new ArrayList<T>());
        this.headerResource = headerResource;
        this.headerTextViewResourceId = headerTextViewResourceId;
        this.sectionizer = sectionizer;
        this.inflater = LayoutInflater.from(context);
        if (objects != null) {
            originalItems.addAll(objects);
            // Sections must be registered before buildRows, which drops any item whose section is
            // not in the list.
            addItemSections(objects);
        }
        rows = buildRows();
    }

    // ------------------------------------------------------------------
    // What subclasses give
    // ------------------------------------------------------------------

    /** Layout of the item row at this position. */
    protected abstract int getItemResource(int position);

    /** Called once for each new item row view, typically to set a view holder as its tag. */
    protected abstract void createItemViewHolder(int position, View convertView);

    /** Shows the item at this position in its row view; viewType is getItemViewType(position). */
    protected abstract void bindItemView(int position, View convertView, ViewGroup parent, int viewType);

    /** Text shown under the header of a section without items; null shows no such section. */
    protected abstract CharSequence getEmptySectionText();

    /**
     * The items to show out of all the adapter's items, in the order to show them. All of them,
     * unless a subclass filters.
     */
    protected ArrayList<T> filteredItems(ArrayList<T> originalItems) {
        return originalItems;
    }

    // ------------------------------------------------------------------
    // Content
    // ------------------------------------------------------------------

    /**
     * Adds sections by name, in this order after the sections already there. A name already
     * there (ignoring case) is skipped.
     */
    public void addSections(String[] sectionNames) {
        for (String section : sectionNames) {
            addSection(section);
        }
        // Rows are rebuilt at once, and any pending filter result is dropped so it cannot be shown
        // over this change.
        refresh();
    }

    /** Adds items after the ones already there. */
    public void addAllItems(Collection<? extends T> items) {
        originalItems.addAll(items);
        addItemSections(items);
        refresh();
    }

    /** Removes all items and sections. */
    @Override
    public void clear() {
        originalItems.clear();
        // Sections added with addSections go too and must be added again.
        sections.clear();
        refresh();
    }

    /**
     * Applies filteredItems again to all the items. The result is shown from the next
     * notifyDataSetChanged, so this may run on a filtering thread.
     */
    protected void filterItems() {
        pendingRows = buildRows();
    }

    /**
     * Sets whether changes of the content (addSections, addAllItems, clear) notify the list at
     * once; setting it notifies.
     */
    public void setNotifyDataChanged(boolean notifyDataChanged) {
        this.notifyOnChange = notifyDataChanged;
        if (notifyDataChanged) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void setNotifyOnChange(boolean notifyOnChange) {
        this.notifyOnChange = notifyOnChange;
    }

    /** As in ArrayAdapter, notifying turns notify-on-change back on. */
    @Override
    public void notifyDataSetChanged() {
        notifyOnChange = true;
        // Read once into a local, since filterItems may replace pendingRows meanwhile.
        List<Row<T>> pending = pendingRows;
        if (pending != null) {
            rows = pending;
            pendingRows = null;
        }
        super.notifyDataSetChanged();
    }

    private void refresh() {
        rows = buildRows();
        pendingRows = null;
        if (notifyOnChange) {
            notifyDataSetChanged();
        }
    }

    private void addItemSections(Collection<? extends T> items) {
        if (sectionizer == null) {
            return;
        }
        for (T item : items) {
            addSection(sectionizer.getSection(item));
        }
    }

    private void addSection(String section) {
        if (indexOfSection(section) < 0) {
            // Null is stored as "", as indexOfSection looks it up, so null and "" are one section,
            // shown without a header.
            sections.add(section != null ? section : "");
        }
    }

    private int indexOfSection(String section) {
        String name = section != null ? section : "";
        for (int i = 0; i < sections.size(); i++) {
            // "a" and "A" are one section, shown under the spelling met first.
            if (sections.get(i).equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    private List<Row<T>> buildRows() {
        // filteredItems gets a copy, so a subclass may sort or remove from it without changing
        // originalItems.
        List<T> shown = filteredItems(new ArrayList<T>(originalItems));
        List<Row<T>> newRows = new ArrayList<Row<T>>();
        if (sectionizer == null) {
            for (T item : shown) {
                newRows.add(new Row<T>(ROW_ITEM, null, item));
            }
            return newRows;
        }

        List<List<T>> itemsBySection = new ArrayList<List<T>>();
        for (int i = 0; i < sections.size(); i++) {
            itemsBySection.add(new ArrayList<T>());
        }
        for (T item : shown) {
            int index = indexOfSection(sectionizer.getSection(item));
            // Skips an item whose section is not in the list, e.g. when the sectionizer now names
            // another section than when the item was added.
            if (index >= 0) {
                itemsBySection.get(index).add(item);
            }
        }

        CharSequence emptyText = getEmptySectionText();
        for (int i = 0; i < sections.size(); i++) {
            String section = sections.get(i);
            List<T> sectionItems = itemsBySection.get(i);
            // A section whose items are all filtered out counts as empty, and is left out entirely
            // when there is no empty text.
            if (sectionItems.isEmpty() && emptyText == null) {
                continue;
            }
            if (section.length() > 0) {
                newRows.add(new Row<T>(ROW_HEADER, section, null));
            }
            if (sectionItems.isEmpty()) {
                // The empty-section text is carried as the row's text and shown by getView.
                newRows.add(new Row<T>(ROW_EMPTY, emptyText, null));
            }
            for (T item : sectionItems) {
                newRows.add(new Row<T>(ROW_ITEM, null, item));
            }
        }
        return newRows;
    }

    // ------------------------------------------------------------------
    // Adapter
    // ------------------------------------------------------------------

    @Override
    public int getCount() {
        return rows.size();
    }

    /** The item at this position; null for header and empty-section rows. */
    @Override
    public T getItem(int position) {
        return rows.get(position).item;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the rows are rebuilt.
        return position;
    }

    @Override
    public int getPosition(T item) {
        for (int i = 0; i < rows.size(); i++) {
            Row<T> row = rows.get(i);
            // Only item rows match; header and empty rows also hold a null item and must not be
            // found for getPosition(null).
            if (row.kind == ROW_ITEM && (row.item == null ? item == null : row.item.equals(item))) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getViewTypeCount() {
        // A subclass giving its own item view types must override this to count them too.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).kind == ROW_ITEM ? VIEW_TYPE_ITEM : VIEW_TYPE_HEADER;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Header and empty-section rows are never enabled.
        return false;
    }

    /** Only item rows can be clicked. */
    @Override
    public boolean isEnabled(int position) {
        return rows.get(position).kind == ROW_ITEM;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Row<T> row = rows.get(position);
        switch (row.kind) {
            case ROW_HEADER: {
                // The tag is compared by identity: an empty-section view shares the header's view
                // type, so a recycled view of the other kind is inflated afresh.
                View view = convertView != null && convertView.getTag() == HEADER_TAG ? convertView
                        : inflater.inflate(headerResource, parent, false);
                view.setTag(HEADER_TAG);
                ((TextView) view.findViewById(headerTextViewResourceId)).setText(row.text);
                return view;
            }
            case ROW_EMPTY: {
                View view = convertView != null && convertView.getTag() == EMPTY_TAG ? convertView
                        : inflater.inflate(R.layout.row_section_empty, parent, false);
                view.setTag(EMPTY_TAG);
                ((TextView) view.findViewById(R.id.section_empty_text)).setText(row.text);
                return view;
            }
            default: {
                View view = convertView;
                // A header view can come back for an item row when a subclass's own view types
                // share the header's number.
                if (view == null || view.getTag() == HEADER_TAG || view.getTag() == EMPTY_TAG) {
                    view = inflater.inflate(getItemResource(position), parent, false);
                    // Only new views get a holder; a recycled item view keeps the one set here,
                    // which bindItemView reads.
                    createItemViewHolder(position, view);
                }
                bindItemView(position, view, parent, getItemViewType(position));
                return view;
            }
        }
    }

    private static class Row<T> {
        final int kind;
        final CharSequence text;
        final T item;

        Row(int kind, CharSequence text, T item) {
            this.kind = kind;
            this.text = text;
            this.item = item;
        }
    }
}
