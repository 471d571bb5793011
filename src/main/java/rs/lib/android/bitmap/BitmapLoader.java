/*
 * Renders a drawable at its intrinsic size onto a new ARGB_8888 bitmap through a Canvas.
 */
package rs.lib.android.bitmap;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Draws a drawable resource (a bitmap, a shape or a vector) into a new Bitmap of its own size.
 */
public final class BitmapLoader {
    private BitmapLoader() {
    }

    /** Null for a missing resource or one without a size. */
    public static Bitmap load(Context context, int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        if (drawable == null) return null;
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();
        // Plain colours and other drawables with no intrinsic size report -1 and are skipped here.
        if (w <= 0 || h <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // The bounds must be set before draw, because a drawable draws into its bounds.
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}
