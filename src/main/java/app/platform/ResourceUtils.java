/*
 * Reads a dimension resource in dp, rounded to nearest: 43 px at density 2.625 gives 16.38,
 * returned as 16.
 */
package app.platform;

import android.content.res.Resources;

public class ResourceUtils {
    public static int getDimensionDp(Resources resources, int resId) {
        return Math.round(resources.getDimension(resId) / resources.getDisplayMetrics().density);
    }
}
