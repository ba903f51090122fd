/*
 * Year wheel adapter that draws the item equal to a given value in a highlight color and every
 * other item in the normal wheel color. getItem records the index being drawn just before the
 * superclass builds its view, and configureTextView relies on that index being current when it
 * runs. It turns the index back into a value by adding minValue.
 */
package com.weldaza.fma.views.fragments.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldaza.fma.R;

import kankan.wheel.widget.adapters.NumericWheelAdapter;

/**
 * Wheel of numbers from min to max (years), with the date's own number highlighted.
 */
public class DateNumericAdapter extends NumericWheelAdapter {

    private final int minValue;
    /** Index of the item being shown. */
    private int currentItem;
    /** Value to highlight. */
    private final int currentValue;

    public DateNumericAdapter(Context context, int minValue, int maxValue, int current, String format) {
        super(context, minValue, maxValue, format);
        this.minValue = minValue;
        this.currentValue = current;
    }

    @Override
    protected void configureTextView(TextView view) {
        super.configureTextView(view);
        // Index to value: with minValue 1950, index 40 is 1990, so it is highlighted only when
        // current is 1990.
        view.setTextColor(ContextCompat.getColor(context, minValue + currentItem == currentValue
                ? R.color.views_wheel_current_text : R.color.views_wheel_text));
    }

    @Override
    public View getItem(int index, View cachedView, ViewGroup parent) {
        currentItem = index;
        return super.getItem(index, cachedView, parent);
    }
}
