/*
 * Adapts an SDK NativeAdView to the app's NativeAdView2, so shared layout code can register its
 * headline, body, icon, media and other asset views and then bind an ad. Each setter hands its
 * view straight to the SDK view, and each getter reads it back, throwing when that asset was never
 * registered. setNativeAd unwraps a NativeAd2 to the SDK ad and binds it to the registered views.
 */
package yo.host.ads;

import android.view.View;

import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import app.ads.NativeAd2;
import app.ads.NativeAdView2;
import kotlin.jvm.internal.Intrinsics;

public final class NativeAdHolder implements NativeAdView2 {
    private final NativeAdView nativeAdView;

    public NativeAdHolder(NativeAdView nativeAdView) {
        Intrinsics.checkNotNullParameter(nativeAdView, "native");
        this.nativeAdView = nativeAdView;
    }

    @Override
    public void setHeadlineView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setHeadlineView(value);
    }

    @Override
    public void setBodyView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setBodyView(value);
    }

    @Override
    public View getHeadlineView() {
        View headlineView = this.nativeAdView.getHeadlineView();
        // A missing headline view throws here instead of being returned as null; the other asset
        // getters follow the same rule.
        Intrinsics.checkNotNullExpressionValue(headlineView, "native.headlineView");
        return headlineView;
    }

    @Override
    public View getBodyView() {
        View bodyView = this.nativeAdView.getBodyView();
        Intrinsics.checkNotNullExpressionValue(bodyView, "native.bodyView");
        return bodyView;
    }

    @Override
    public View getViewById(int id) {
        // Lookup is delegated to the shared NativeAdViewFinder helper, with this holder as the
        // source.
        return NativeAdView2.NativeAdViewFinder.findViewById(this, id);
    }

    @Override
    public View getCallToActionView() {
        View callToActionView = this.nativeAdView.getCallToActionView();
        Intrinsics.checkNotNullExpressionValue(callToActionView, "native.callToActionView");
        return callToActionView;
    }

    @Override
    public void setCallToActionView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setCallToActionView(value);
    }

    @Override
    public View getView() {
        // Returns the SDK view itself, so it can be added to a layout.
        return this.nativeAdView;
    }

    @Override
    public void setIconView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setIconView(value);
    }

    @Override
    public void setNativeAd(NativeAd2 nativeAd) {
        Intrinsics.checkNotNullParameter(nativeAd, "nativeAd");
        // The wrapper's native object must be an SDK NativeAd, as NativeAdWrapper supplies, or the
        // cast throws.
        this.nativeAdView.setNativeAd((NativeAd) nativeAd.getNativeObject());
    }

    @Override
    public void setAdvertiserView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setAdvertiserView(value);
    }

    @Override
    public View getAdvertiserView() {
        View advertiserView = this.nativeAdView.getAdvertiserView();
        Intrinsics.checkNotNullExpressionValue(advertiserView, "native.advertiserView");
        return advertiserView;
    }

    @Override
    public View getIconView() {
        View iconView = this.nativeAdView.getIconView();
        Intrinsics.checkNotNullExpressionValue(iconView, "native.iconView");
        return iconView;
    }

    @Override
    public View getPriceView() {
        View priceView = this.nativeAdView.getPriceView();
        Intrinsics.checkNotNullExpressionValue(priceView, "native.priceView");
        return priceView;
    }

    @Override
    public View getStarRatingView() {
        View starRatingView = this.nativeAdView.getStarRatingView();
        Intrinsics.checkNotNullExpressionValue(starRatingView, "native.starRatingView");
        return starRatingView;
    }

    @Override
    public void setPriceView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setPriceView(value);
    }

    @Override
    public void setStarRatingView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.nativeAdView.setStarRatingView(value);
    }

    @Override
    public void setMediaView(View value) {
        Intrinsics.checkNotNullParameter(value, "value");
        // Only a MediaView is accepted; any other View fails the cast with a ClassCastException.
        this.nativeAdView.setMediaView((MediaView) value);
    }

    @Override
    public View getMediaView() {
        View mediaView = this.nativeAdView.getMediaView();
        Intrinsics.checkNotNullExpressionValue(mediaView, "native.mediaView");
        return mediaView;
    }
}
