/*
 * Static helpers that read the display density, the rotation, the navigation bar's size and the
 * screen state from the platform.
 */
package lib.android.ui.screen;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;

/**
 * Screen measures for the views that size themselves to the display.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * Converts a width in pixels to density-independent pixels (dp), as ad sizes are given.
     */
    public static int toDisplayWidth(int px) {
        // Uses the system's density, not a context's: 1080 px at density 2.625 gives 411.4, and
        // the cast truncates it to 411.
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density);
    }

    /** The display's rotation, a Surface.ROTATION_* value. */
    public static int getRotation(Activity activity) {
        return activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    /** The height of the system navigation bar in pixels; 0 when the system declares none. */
    public static float getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimension.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0f;
    }

    /** Whether the display is on (interactive). */
    public static boolean isScreenOn(Context context) {
        android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as off.
        return pm != null && pm.isInteractive();
    }
}
