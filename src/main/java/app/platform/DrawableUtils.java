/*
 * Loads drawables and returns tinted copies, taking the tint as a color int or resolving it from a
 * color resource.
 */
package app.platform;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {
    public static final Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable d = ContextCompat.getDrawable(context, drawableId);
        return tintDrawable(d, color);
    }

    public static final Drawable tintDrawable(Drawable d, int color) {
        Drawable unwrapDrawable = DrawableCompat.wrap(d);
        // mutate gives the wrapper its own state, so the tint does not spread to other drawables
        // loaded from the same resource.
        Drawable newDrawable = unwrapDrawable.mutate();
        DrawableCompat.setTint(newDrawable, color);
        android.graphics.drawable.Drawable.ConstantState constantState = newDrawable.getConstantState();
        // A new drawable built from the tinted constant state is returned rather than the wrapper
        // itself.
        return constantState.newDrawable();
    }

    public static Drawable getTintedDrawableByColorRes(Context context, int drawableId, int colorId) {
        int color = ContextCompat.getColor(context, colorId);
        return getTintedDrawable(context, drawableId, color);
    }
}
