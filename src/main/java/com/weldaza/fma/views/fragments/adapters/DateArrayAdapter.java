package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Wheel of date parts given as text (days, months), with the date's own entry highlighted.
 */
public class DateArrayAdapter extends ArrayWheelAdapter<String> {

    /** Index of the item being shown. */
    private int currentItem;
    /** Index of the item to highlight. */
    private final int currentValue;

    public DateArrayAdapter(Context context, String[] items, int current) {
        super(context, items);
        // current is an index into items, compared with the index of the row being built.
        this.currentValue = current;
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        view.setTextColor(ContextCompat.getColor(context, currentItem == currentValue
                ? R.color.views_wheel_current_text : R.color.views_wheel_text));
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        // Recorded before super.getItem, which calls configureTextView while building the row and
        // so reads this index.
        currentItem = index;
        return super.getItem(index, cachedView, parent);
    }
}
