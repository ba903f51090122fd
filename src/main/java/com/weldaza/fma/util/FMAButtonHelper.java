package com.weldaza.fma.util;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

/**
 * Colours action buttons (also the iconify IconButton, a Button).
 */
public class FMAButtonHelper {

    /**
     * Gives the button a flat background of the colour, darker while pressed and faded while
     * disabled. The button's padding is kept.
     */
    public static void setButtonBackgroundColor(Button button, int color) {
        StateListDrawable background = new StateListDrawable();
        // The first matching state wins, so disabled must come before pressed, and the empty
        // default state must stay last or it matches everything.
        background.addState(new int[]{-android.R.attr.state_enabled},
                new ColorDrawable(ColorHelper.adjustAlpha(color, 0.5f)));
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(ColorHelper.colorByDarkeningOrLighteningTo(color, 0.8f)));
        background.addState(new int[]{}, new ColorDrawable(color));

        // setBackground may replace the padding with the new drawable's, so it is read before and
        // reapplied after.
        int left = button.getPaddingLeft();
        int top = button.getPaddingTop();
        int right = button.getPaddingRight();
        int bottom = button.getPaddingBottom();
        button.setBackground(background);
        button.setPadding(left, top, right, bottom);
    }
}
