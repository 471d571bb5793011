/*
 * Converts between dp and pixels using the display density, tests a view's layout direction, and
 * sums number arrays with optional negation.
 */
package app.platform;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

import androidx.core.view.ViewCompat;

public class DimensionUtils {
    public static float dpToPxFloat(Context context, float dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        return px;
    }

    public static int dpToPx(Context context, int dp) {
        Resources r = context.getResources();
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
        // Rounds to nearest: at density 2.625, 10 dp gives 26.25 px and returns 26.
        return Math.round(px);
    }

    public static int pxToDp(Context context, int px) {
        Resources r = context.getResources();
        // Subtracts 0.5 before dividing: 26 px at density 2.625 gives 25.5 / 2.625 = 9.71, rounded
        // to 10.
        float dp = (px - 0.5f) / r.getDisplayMetrics().density;
        return Math.round(dp);
    }

    public static int dimenToDp(Context context, int dimenId) {
        Resources r = context.getResources();
        // The cast truncates: 43 px at density 2.625 is 16.38 dp and becomes 16.
        return (int) (r.getDimension(dimenId) / r.getDisplayMetrics().density);
    }

    public static boolean isRtlLayout(View view) {
        return ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL;
    }

    public static int sumFloats(boolean negative, float... values) {
        // A null array gives 0; with negative set, each value is subtracted, so 1.6 and 1.6 give
        // -3.2, truncated toward zero to -3.
        if (values == null) return 0;
        float sum = 0;
        for (int i = 0; i < values.length; i++) {
            sum += negative ? -values[i] : values[i];
        }
        return (int) sum;
    }

    public static int sumInts(boolean negative, int... values) {
        if (values == null) return 0;
        int sum = 0;
        for (int i = 0; i < values.length; i++) {
            // Overflow wraps silently under Java int arithmetic.
            sum += negative ? -values[i] : values[i];
        }
        return sum;
    }
}
