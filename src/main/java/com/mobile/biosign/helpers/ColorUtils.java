/*
 * Darkens a color by scaling its HSV value (brightness) to 85 percent, keeping hue and saturation.
 */
package com.mobile.biosign.helpers;

import android.graphics.Color;

public class ColorUtils {

    public static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.85f;
        return Color.HSVToColor(hsv);
    }
}
