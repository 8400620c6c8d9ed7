/*
 * Builds a color filter that zeroes each source RGB channel and adds per-channel constants
 * computed from the given color, while passing the source alpha through unchanged.
 */
package com.calvonex.zwf.commonutil;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;

public class ColorUtil {
    public static ColorFilter getColorFilter(int color) {
        int r = (color & 0x00FF0000)/65535;
        int g = (color & 0x0000FF00)/255;
        int b = (color & 0x000000FF);
        float a = 0f;

        return new ColorMatrixColorFilter(new float[] {
                a, 0, 0, 0, r,
                0, a, 0, 0, g,
                0, 0, a, 0, b,
                0, 0, 0, 1, 0
        });
    }
}
