package com.nortavex.util;

import android.content.Context;

/**
 * The screen's size in pixels, as its current orientation has it.
 */
public class DensityUtil {
    public static float getWidthInPx(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static float getHeightInPx(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
