/*
 * A spinner that can be chained. Choosing a row feeds that row's sub-items into nextSmartSpinner,
 * which can in turn feed its own next spinner, so several spinners select down a tree. The
 * constructors register an internal listener with the base class, while setOnItemSelectedListener
 * only stores the caller's listener. That listener is called back for real selections, not for the
 * hint row or a placeholder list. setSelectionItems decides the shown list, the hint row and the
 * visibility flags, so setHint must come before it to take effect.
 */
package com.weldaza.fma.views.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldaza.fma.R;
import com.weldaza.fma.util.ColorHelper;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class SmartSpinner extends Spinner {
    private SmartSpinner nextSmartSpinner;
    private List<SelectionItem> selectionItems;
    private String hint;

    private boolean visibleOnlyWithMultipleItems = false;
    /**
     * True when exactly one item was given. With visibleOnlyWithMultipleItems set, the spinner
     * then hides itself on selection.
     */
    private boolean shouldHideItem = false;
    private boolean hasMultipleItems = false;
    /**
     * True when the shown list is only a placeholder, so no selection is passed on.
     */
    private boolean emptyItems = true;

    private OnItemSelectedListener onItemSelectedListener;

    public SmartSpinner(Context context) {
        super(context);
        // Goes to super because the override below only stores the listener.
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnItemSelectedListener(createOnItemSelectedListener());
    }

    public SmartSpinner getNextSmartSpinner() {
        return nextSmartSpinner;
    }

    public void setNextSmartSpinner(SmartSpinner nextSmartSpinner) {
        this.nextSmartSpinner = nextSmartSpinner;
    }

    public List<SelectionItem> getSelectionItems() {
        return selectionItems;
    }

    public void setSelectionItems(List<SelectionItem> selectionItems) {
        List<SelectionItem> selectionItemList = selectionItems;

        // Three items with hint "Pick" become four rows, with "Pick" at position 0. A single item
        // is kept as it is and flagged for hiding. Any other case replaces the list with one row
        // built from the hint, which may be null, and marks it empty. That includes null, an empty
        // list, or several items with no hint.
        hasMultipleItems = selectionItems != null && selectionItems.size() > 1;
        shouldHideItem = false;
        if (hint != null && hasMultipleItems) {
            selectionItemList = new ArrayList<>();
            selectionItemList.add(new SelectionItem(hint, null, null));
            selectionItemList.addAll(selectionItems);
            emptyItems = false;
        } else if (selectionItems != null && selectionItems.size() == 1) {
            shouldHideItem = true;
            emptyItems = false;
        } else {
            selectionItemList = new ArrayList<>();
            selectionItemList.add(new SelectionItem(hint, null, null));
            emptyItems = true;
        }

        this.selectionItems = selectionItemList;
        setEnabled(true);
        configureAdapter(selectionItemList);
    }

    public String getHint() {
        return hint;
    }

    public String getItemName(int position) {
        // Positions count the hint row, so position 0 is the hint when one was added.
        return selectionItems.get(position).getName();
    }

    public void setHint(String setHint) {
        this.hint = setHint;
    }

    public void setHint(int resId) {
        this.setHint(getContext().getString(resId));
    }

    public boolean hasHint() {
        // Only a list that got the prepended hint row can exceed two entries, since every other
        // branch leaves at most one row.
        return hint != null && selectionItems != null && selectionItems.size() > 2;
    }

    public boolean hasMultipleItems() {
        return hasMultipleItems;
    }

    public boolean isVisibleOnlyWithMultipleItems() {
        return visibleOnlyWithMultipleItems;
    }

    public void setVisibleOnlyWithMultipleItems(boolean visibleOnlyWithMultipleItems) {
        this.visibleOnlyWithMultipleItems = visibleOnlyWithMultipleItems;
    }

    private void configureAdapter(List<SelectionItem> selectionItemList) {
        ArrayAdapter<SelectionItem> adapter = null;
        // A null or empty list removes the adapter.
        if (selectionItemList != null && selectionItemList.size() > 0) {
            adapter = new ArrayAdapter<>(getContext(), R.layout.init_location_selected_row, selectionItemList);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        setAdapter(adapter);
    }

    private OnItemSelectedListener createOnItemSelectedListener() {
        return new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SmartSpinner.this.onItemSelected(parent, view, pos, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                SmartSpinner.this.onNothingSelected(parent);
            }
        };
    }

    @Override
    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        onItemSelectedListener = listener;
    }

    @Override
    public void setSelection(int position) {
        // The next spinner is refilled at once for a programmatic selection, rather than waiting
        // for the selection callback.
        super.setSelection(position);
        updateNextSmartSpinner(position);
    }

    protected void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        Timber.d("onItemSelected pos=" + pos + " : " + hint);
        // Hidden only when it is set to show with multiple items and just one item was given.
        setVisibility(visibleOnlyWithMultipleItems && shouldHideItem ? View.GONE : View.VISIBLE);

        // The row view may be null, so each use of it is guarded.
        TextView text = (TextView) view;
        if (text != null)
            text.setHintTextColor(ColorHelper.adjustAlpha(text.getTextColors().getDefaultColor(), .7F));

        // Read as (hasHint() && pos == 0) || emptyItems. Picking the hint row, or any row of a
        // placeholder-only list, counts as no selection and clears the chain below.
        if (hasHint() && pos == 0 || emptyItems) {
            if (text != null)
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            onNothingSelected(parent);
        } else {
            // The check-circle icon marks a chosen row when there is a single item, or a hint row
            // ahead of several items.
            if (text != null && (!hasMultipleItems || hint != null && selectionItems.size() > 1)) {
                Drawable dCheck = new IconDrawable(getContext(), Iconify.IconValue.fa_check_circle_o)
                        .colorRes(R.color.menuPrimaryText)
                        .sizeDp(25);
                text.setCompoundDrawablesWithIntrinsicBounds(null, null, dCheck, null);
            }
            updateNextSmartSpinner(pos);
            if (onItemSelectedListener != null)
                onItemSelectedListener.onItemSelected(parent, view, pos, id);
        }
    }

    private void updateNextSmartSpinner(int pos) {
        Timber.d("checking for nextSmartSpinner: " + hint);
        if (nextSmartSpinner != null) {
            // The selected row's sub-items become the next spinner's list. A null item or null
            // sub-items leave it with just a placeholder row.
            SelectionItem item = (SelectionItem) getAdapter().getItem(pos);
            List selectionItems = item != null ? item.getSubItems() : null;
            // Forced visible here, though the next spinner may hide itself again when its own
            // selection fires.
            nextSmartSpinner.setVisibility(View.VISIBLE);
            nextSmartSpinner.setSelectionItems(selectionItems);
            Timber.d("nextSmartSpinner updated");
        }
    }

    protected void onNothingSelected(AdapterView<?> parent) {
        Timber.d("onNothingSelected: " + hint);
        // Clearing cascades: each following spinner gets a placeholder list and passes the clear
        // on to its own next spinner.
        if (nextSmartSpinner != null) {
            nextSmartSpinner.setSelectionItems(null);
            nextSmartSpinner.onNothingSelected(parent);
        }
       if (onItemSelectedListener != null)
           onItemSelectedListener.onNothingSelected(parent);
    }
}
