/*
 * Fixes the device-class flags and the drag threshold once, when the class is first loaded, from
 * the system Resources rather than from any activity's. The static block reads the smallest screen
 * width in dp and the display metrics, and dpiIdOf turns the density dpi into a bucket index. The
 * display size getters read the metrics anew on each call, so they follow later changes that the
 * flags never see.
 */
package app;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Device-class flags, from the screen's smallest width, and the drag threshold of touches.
 */
public final class Constants {
    /** A touch that moves farther than this many pixels is a drag. */
    public static int dragThreshold;
    /** Smallest width of 600 dp or more. */
    public static boolean isTablet;
    /** Smallest width of 720 dp or more. */
    public static boolean isLargeScreen;
    /** Smallest width under 360 dp. */
    public static boolean isSmallScreen;
    /** The screen's density bucket: 0 ldpi, 1 mdpi, 2 hdpi, 3 xhdpi, 4 xxhdpi, 5 xxxhdpi. */
    public static int dpiId;
    /** The share chooser offers a square picture (portrait only). */
    public static boolean isSquareShareEnabled = true;
    /**
     * A click on a landscape card in the organizer chooses the landscape (a locked one offers the
     * full version); when off it opens the landscape's card screen, where the user chooses it.
     */
    public static boolean selectOnClick = true;

    static {
        // Resources.getSystem() needs no Context, which is what lets a static initializer use it.
        Resources resources = Resources.getSystem();
        Configuration configuration = resources.getConfiguration();
        int smallestWidthDp = configuration.smallestScreenWidthDp;
        isTablet = smallestWidthDp >= 600;
        isLargeScreen = smallestWidthDp >= 720;
        // A width of 0 means undefined, so it is excluded, and such a screen counts as neither
        // small, tablet nor large.
        isSmallScreen = smallestWidthDp > 0 && smallestWidthDp < 360;
        // Eight dp in pixels: at density 2.625 this is 8 × 2.625 = 21 px.
        dragThreshold = Math.round(8 * resources.getDisplayMetrics().density);
        dpiId = dpiIdOf(resources.getDisplayMetrics().densityDpi);
    }

    /** The density bucket of a screen dpi: the smallest bucket at least as dense. */
    static int dpiIdOf(int densityDpi) {
        // These are the upper dpi of buckets 0 to 4, and a dpi equal to a bound falls into that
        // bucket. For example, 400 passes 320 and stops at 480, giving 4.
        int[] bucketDpi = {120, 160, 240, 320, 480};
        for (int i = 0; i < bucketDpi.length; i++) {
            if (densityDpi <= bucketDpi[i]) {
                return i;
            }
        }
        // Anything above 480 dpi, such as 640, falls through to the last bucket.
        return 5;
    }

    private Constants() {
    }

    /** The display's width in pixels. */
    public static int getDisplayWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    /** The display's height in pixels. */
    public static int getDisplayHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }
}
