package lib.android.ui.screen;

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
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (px / density);
    }
}
