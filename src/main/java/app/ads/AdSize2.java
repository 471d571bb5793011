/*
 * Abstract ad size that wraps a non-null provider object and exposes public width and height
 * fields. Each subclass supplies its own height computation for a given context.
 */
package app.ads;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

public abstract class AdSize2 {
    private final Object nativeObject;
    public int width;
    public int height;

    public AdSize2(Object nativeAdSize) {
        Intrinsics.checkNotNullParameter(nativeAdSize, "native");
        nativeObject = nativeAdSize;
    }

    public final Object getNativeObject() {
        return nativeObject;
    }

    public abstract int computeHeight(Context context);
}
