/*
 * Exposes an SDK native ad image as the app's NativeAdImage, tolerating a missing image.
 */
package yo.host.ads;

import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.NativeAd2;

public final class NativeAdImageWrapper implements NativeAd2.NativeAdImage {
    private final NativeAd.Image image;

    public NativeAdImageWrapper(NativeAd.Image image) {
        this.image = image;
    }

    @Override
    public Drawable getDrawable() {
        // The image may be null, as when NativeAdWrapper.getIcon wraps an ad that has no icon; the
        // drawable is then null too.
        NativeAd.Image nativeImage = this.image;
        return nativeImage == null ? null : nativeImage.getDrawable();
    }
}
