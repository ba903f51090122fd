package com.weldaza.fma.views.widgets;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layers tinted by the state of the view they are drawn on: the pressed color while pressed,
 * focused or selected, the disabled color while disabled, and the normal color otherwise.
 */
public class StateDrawable extends LayerDrawable {

    /**
     * Colors are 0 until their setter runs.
     */
    private int normalColor;
    private int pressedColor;
    private int disabledColor;

    public StateDrawable(Drawable[] layers) {
        super(layers);
    }

    public void setNormalColor(int normalColor) {
        this.normalColor = normalColor;
        // Re-tints at once with the current state, so a new color shows without waiting for the
        // next state change.
        onStateChange(getState());
    }

    public void setPressedColor(int pressedColor) {
        this.pressedColor = pressedColor;
        onStateChange(getState());
    }

    public void setDisabledColor(int disabledColor) {
        this.disabledColor = disabledColor;
        onStateChange(getState());
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressed = false;
        boolean enabled = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed || state == android.R.attr.state_focused
                    || state == android.R.attr.state_selected) {
                pressed = true;
            } else if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
        }
        // A drawable that has not been given a state yet counts as enabled.
        boolean noState = states.length == 0;
        // Pressed wins over disabled, so a pressed, disabled view shows the pressed color.
        int color = pressed ? pressedColor : (enabled || noState ? normalColor : disabledColor);
        setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        invalidateSelf();
        // Lets the layers take the new state too; the result tells whether any of them changed.
        return super.onStateChange(states);
    }

    @Override
    public boolean isStateful() {
        // Without this the framework never calls onStateChange and the tint never follows the
        // view.
        return true;
    }
}
