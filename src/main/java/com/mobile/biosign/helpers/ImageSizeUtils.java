/*
 * Computes pixel sizes for laying out images: an activity's screen width, and the other side of a
 * bitmap or drawable scaled to a target width or height with its aspect ratio kept.
 */
package com.mobile.biosign.helpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Display;

public class ImageSizeUtils {

    public static int getScreenWidth(Activity activity) {
        DisplayMetrics screen = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        display.getMetrics(screen);
        return screen.widthPixels;
    }

    public static int scaleWidthForHeight(Bitmap imageBM, int targetH) {
        // Example: a 200x100 bitmap with targetH 50 gives ratio 0.5 and width 100.
        float ratio = targetH / (float) imageBM.getHeight();
        return Math.round(ratio * imageBM.getWidth());
    }

    public static int scaleWidthForHeight(Drawable imageBM, int targetH) {
        // A zero intrinsic height makes the ratio infinite, and Math.round then returns
        // Integer.MAX_VALUE.
        float ratio = targetH / (float) imageBM.getIntrinsicHeight();
        return Math.round(ratio * imageBM.getIntrinsicWidth());
    }

    public static int scaleHeightForWidth(Bitmap imageBM, int targetW) {
        int width = imageBM.getWidth();
        int height = imageBM.getHeight();
        // The float cast avoids integer division; targetW 300 on a 400x200 bitmap gives ratio 0.75
        // and height 150.
        float ratio = targetW / (float) width;
        return Math.round(ratio * height);
    }

    public static int scaleHeightForWidth(Drawable imageBM, int targetW) {
        int width = imageBM.getIntrinsicWidth();
        int height = imageBM.getIntrinsicHeight();
        float ratio = targetW / (float) width;
        return Math.round(ratio * height);
    }
}
