/*
 * Wraps a loaded SDK NativeAd as the app's NativeAd2, passing its text fields and star rating
 * straight through and exposing the SDK object so NativeAdHolder can bind it.
 */
package yo.host.ads;

import com.google.android.gms.ads.nativead.NativeAd;

import app.ads.NativeAd2;
import kotlin.jvm.internal.Intrinsics;

public final class NativeAdWrapper implements NativeAd2 {
    private final NativeAd nativeAd;

    public NativeAdWrapper(NativeAd nativeAd) {
        Intrinsics.checkNotNullParameter(nativeAd, "native");
        this.nativeAd = nativeAd;
    }

    @Override
    public NativeAd getNativeObject() {
        return this.nativeAd;
    }

    @Override
    public void destroy() {
        getNativeObject().destroy();
    }

    @Override
    public String getAdvertiser() {
        return getNativeObject().getAdvertiser();
    }

    @Override
    public String getBody() {
        return getNativeObject().getBody();
    }

    @Override
    public String getCallToAction() {
        return getNativeObject().getCallToAction();
    }

    @Override
    public String getHeadline() {
        return getNativeObject().getHeadline();
    }

    @Override
    public NativeAd2.NativeAdImage getIcon() {
        // A new wrapper is made on every call, even when the ad has no icon, so callers always get
        // a NativeAdImage whose drawable may be null.
        return new NativeAdImageWrapper(getNativeObject().getIcon());
    }

    @Override
    public String getPrice() {
        return getNativeObject().getPrice();
    }

    @Override
    public Double getStarRating() {
        // A boxed Double lets a missing rating stay null.
        return getNativeObject().getStarRating();
    }
}
