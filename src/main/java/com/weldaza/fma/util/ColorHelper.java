package com.weldaza.fma.util;

import android.graphics.Color;

/**
 * Colour arithmetic for themed backgrounds, borders and text.
 */
public class ColorHelper {

    /**
     * Black or white, whichever reads better on the given background (by its YIQ
     * brightness).
     */
    public static int textColorForBackground(int backgroundColor) {
        // Weights sum to 1, so brightness runs from 0 to 255. Pure white gives 255 and black text;
        // mid grey 128 still gives black.
        double brightness = 0.299 * Color.red(backgroundColor) + 0.587 * Color.green(backgroundColor)
                + 0.114 * Color.blue(backgroundColor);
        return brightness >= 128 ? Color.BLACK : Color.WHITE;
    }

    /**
     * The colour with its alpha multiplied by factor, e.g. 0.7f keeps 70% of the opacity.
     */
    public static int adjustAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        // Clamped because factors above 1 can overflow, e.g. alpha 200 × 1.5 = 300 becomes 255.
        return Color.argb(Math.max(0, Math.min(255, alpha)), Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Scales the colour's brightness (HSV value) by factor: below 1 darkens (0.9f slightly), above
     * 1 lightens, capped at full brightness. The alpha is kept.
     */
    public static int colorByDarkeningOrLighteningTo(int color, float factor) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // A negative factor clamps to 0 (black); any result above 1 clamps to full brightness.
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] * factor));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }
}
