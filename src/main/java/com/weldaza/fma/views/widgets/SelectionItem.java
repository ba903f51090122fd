package com.weldaza.fma.views.widgets;

import java.util.List;

/**
 * One entry of a SmartSpinner: the name shown, an object it stands for (a Gym for a studio
 * entry, none for the hint or a grouping level) and the entries of the next spinner.
 */
public class SelectionItem {

    private final String name;
    private final Object tag;
    private final List<SelectionItem> subItems;

    public SelectionItem(String name, Object tag, List<SelectionItem> subItems) {
        this.name = name;
        this.tag = tag;
        // The list is kept as passed, not copied, so later changes by the caller show in
        // getSubItems.
        this.subItems = subItems;
    }

    public String getName() {
        return name;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * A null or empty list is accepted as is; nothing here checks it.
     */
    public List<SelectionItem> getSubItems() {
        return subItems;
    }

    /** The spinner's ArrayAdapter shows this text. */
    @Override
    public String toString() {
        return name;
    }
}
