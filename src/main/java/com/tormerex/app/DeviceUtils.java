/*
 * Reads from the context's current resources, so widthPixels changes with rotation while
 * smallestScreenWidthDp is the same in both orientations.
 */
package com.tormerex.app;

import android.content.Context;

/**
 * Facts about the device's screen.
 */
public final class DeviceUtils {

    private DeviceUtils() {
    }

    /**
     * @return Whether the screen's smallest width is 600dp or more.
     */
    public static boolean isTablet(Context context) {
        // For example, a screen whose smallest width is 411dp is not a tablet, and one of 600dp
        // is.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * @return The display's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
