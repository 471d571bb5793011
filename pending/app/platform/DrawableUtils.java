package app.platform;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableUtils {
    public static final Drawable getTintedDrawable(Context context, int drawableId, int color) {
        Drawable d = ContextCompat.f(context, drawableId);
        return tintDrawable(d, color);
    }

    public static final Drawable tintDrawable(Drawable d, int color) {
        Drawable unwrapDrawable = DrawableCompat.r(d);
        // mutate keeps the tint off other drawables sharing this resource's state.
        Drawable newDrawable = unwrapDrawable.mutate();
        DrawableCompat.n(newDrawable, color);
        // The tinted state is cloned, so the caller gets a fresh instance.
        android.graphics.drawable.Drawable.ConstantState constantState = newDrawable.getConstantState();
        return constantState.newDrawable();
    }

    /**
     * colorId is a color resource, resolved before tinting.
     */
    public static Drawable getTintedDrawableByColorRes(Context context, int drawableId, int colorId) {
        int color = ContextCompat.d(context, colorId);
        return getTintedDrawable(context, drawableId, color);
    }
}
