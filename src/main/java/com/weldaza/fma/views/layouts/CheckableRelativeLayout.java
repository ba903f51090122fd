/*
 * Keeps its own checked flag, shows it to its background as state_checked, and pushes it to the
 * Checkable views nested inside it. setChecked refreshes the drawable state only when the flag
 * changes but walks the children on every call. onCreateDrawableState adds the checked state, and
 * setRadio replaces the check indicators with the theme's single-choice drawable.
 */
package com.weldaza.fma.views.layouts;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

/**
 * A list row that a choice-mode ListView can check. The checked state is shown through the
 * state_checked drawable state (for a state-list background) and passed on to the Checkable
 * views inside the row (check box, radio button, checked text).
 */
public class CheckableRelativeLayout extends RelativeLayout implements Checkable {

    /**
     * State added to the drawable state while checked, so a state-list background can pick its
     * checked look.
     */
    private static final int[] CHECKED_STATE_SET = { android.R.attr.state_checked };

    private boolean checked;

    public CheckableRelativeLayout(Context context) {
        super(context);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void setChecked(boolean checked) {
        if (this.checked != checked) {
            this.checked = checked;
            // Leads to onCreateDrawableState, so the background re-selects its drawable for the
            // new flag.
            refreshDrawableState();
        }
        // Runs even when the flag did not change, so children that were changed on their own, or
        // added since the last call, are brought back in line.
        setCheckableChildren(this, checked);
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Shows the row's check indicators as radio buttons, for single-choice lists.
     */
    public void setRadio() {
        // Reads the theme's single-choice indicator resource; getResourceId returns the default 0
        // if the theme does not define it.
        TypedArray a = getContext().obtainStyledAttributes(new int[] { android.R.attr.listChoiceIndicatorSingle });
        int radioResource = a.getResourceId(0, 0);
        // A TypedArray must be recycled after use.
        a.recycle();
        // With no indicator in the theme, the children keep their current indicators.
        if (radioResource != 0) {
            setRadioIndicator(this, radioResource);
        }
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so mergeDrawableStates has room to write state_checked into the
        // array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    private static void setCheckableChildren(ViewGroup group, boolean checked) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // A Checkable child is set but not searched, so Checkables nested inside another
            // Checkable are left alone.
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            } else if (child instanceof ViewGroup) {
                setCheckableChildren((ViewGroup) child, checked);
            }
        }
    }

    private void setRadioIndicator(ViewGroup group, int radioResource) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof CompoundButton) {
                // Fetched once per button, because each getDrawable call yields a separate
                // Drawable object and each button then has its own.
                Drawable radio = getContext().getResources().getDrawable(radioResource);
                ((CompoundButton) child).setButtonDrawable(radio);
            } else if (child instanceof CheckedTextView) {
                ((CheckedTextView) child).setCheckMarkDrawable(radioResource);
            } else if (child instanceof ViewGroup) {
                setRadioIndicator((ViewGroup) child, radioResource);
            }
        }
    }
}
