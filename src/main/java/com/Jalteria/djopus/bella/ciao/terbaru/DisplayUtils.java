package com.Jalteria.djopus.bella.ciao.terbaru;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * What the adaptive grid needs to know of the display.
 */
public class DisplayUtils {
    /**
     * This is read from a resource, so its value can differ by device configuration.
     */
    static boolean useAdaptiveColumns(final Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The display's width in portrait, in pixels: its shorter side.
     */
    static int getReferenceWidth(final Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Taking the shorter side gives the same width whichever way the device is held: 1080 for
        // both 1080x1920 and 1920x1080.
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
