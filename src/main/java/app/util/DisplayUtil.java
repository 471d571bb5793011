package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class DisplayUtil {

    /**
     * <p>Returns the size of screen (in pixels)</p>
     *
     * @param context valid Android context
     * @return int[2] array with width and height
     */
    public static int[] getScreenSizePx(Context context) {
        int[] wh = new int[2];
        DisplayMetrics metrics = new DisplayMetrics();
        Point realSize = new Point();

        Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getMetrics(metrics);

        // API 17+ reports the full physical size, including system bars. API 13-16 reports the
        // size without them. Older versions fall back to the metrics.
        if (Build.VERSION.SDK_INT >= 17) {
            display.getRealSize(realSize);
            wh[0] = realSize.x;
            wh[1] = realSize.y;
        }
        else if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(realSize);
            wh[0] = realSize.x;
            wh[1] = realSize.y;
        }
        else {
            wh[0] = metrics.widthPixels;
            wh[1] = metrics.heightPixels;
        }
        return wh;
    }

    /**
     * <p>Returns the smallest width (in "dp")</p>
     *
     * @param context valid Android context
     * @return int smallest width
     */
    public static int getSmallestWidthDp(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Pixels divided by density give dp, e.g. 1080 px at density 2.625 is about 411 dp.
        float screenWidth = dm.widthPixels / dm.density;
        float screenHeight = dm.heightPixels / dm.density;
        // Taking the smaller side makes the result the same in either orientation. The cast drops
        // the fraction.
        return (int) Math.min(screenHeight, screenWidth);
    }

    /**
     * <p>Determines whether device is a tablet</p>
     *
     * @param context valid Android context
     * @return boolean {@code true} if the supplied {@link Context} belongs to a tablet
     */
    public static boolean isTablet(Context context) {
        // A tablet means at least 600 dp on the shorter side.
        return getSmallestWidthDp(context) >= 600;
    }
}
