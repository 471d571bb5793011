/*
 * Reads the device display metrics from the system resources, through static methods only. density
 * is read once when the class loads and kept in a public field that density, get and getScale all
 * return, so writing the field changes all three. The dpi and pixel sizes are read afresh on each
 * call.
 */
package rs.lib.mp.screen;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Metrics of the device screen: density (1 at 160 dpi), dpi and pixel size.
 */
public final class ScreenInfo {
    /** Pixels per density-independent pixel. */
    public static float density = readMetrics().density;

    private ScreenInfo() {
    }

    private static DisplayMetrics readMetrics() {
        // Resources.getSystem gives the system's own resources, so these are the global display
        // metrics rather than an activity's configuration.
        return Resources.getSystem().getDisplayMetrics();
    }

    public static float density() {
        return density;
    }

    public static float get() {
        return density;
    }

    /** The UI scale: the same as the density. */
    public static float getScale() {
        return density;
    }

    public static float getDpi() {
        return readMetrics().densityDpi;
    }

    public static float getDpiScale() {
        return readMetrics().densityDpi;
    }

    public static int getWidthPx() {
        return readMetrics().widthPixels;
    }

    public static int getHeightPx() {
        return readMetrics().heightPixels;
    }
}
