/*
 * Wraps an SDK AdSize as the app's AdSize2, filling the inherited width and height when
 * constructed and measuring the pixel height on demand.
 */
package yo.host.ads;

import android.content.Context;

import com.google.android.gms.ads.AdSize;

import app.ads.AdSize2;
import app.platform.SoundPoolFactory;
import kotlin.jvm.internal.Intrinsics;

public final class AdSizeAd extends AdSize2 {
    private final AdSize adSize;

    public AdSizeAd(AdSize adSize) {
        super(adSize);
        Intrinsics.checkNotNullParameter(adSize, "adSize");
        this.adSize = adSize;
        // The SDK width and height are in density-independent units; each passes through
        // SoundPoolFactory.convert before it is stored.
        width = SoundPoolFactory.convert(adSize.getWidth());
        height = SoundPoolFactory.convert(adSize.getHeight());
    }

    //in pixels
    @Override
    public int computeHeight(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return this.adSize.getHeightInPixels(context);
    }

}
