/*
 * Native ad view contract that wraps a root View. It has a getter and setter pair for each asset
 * slot, and setNativeAd hands it the ad whose assets fill those slots. NativeAdViewFinder looks up
 * a child of the root by id and fails rather than return null.
 */
package app.ads;

import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public interface NativeAdView2 {
    View getView();

    View getViewById(int id);

    View getHeadlineView();

    View getBodyView();

    View getCallToActionView();

    View getIconView();

    View getStarRatingView();

    View getAdvertiserView();

    View getPriceView();

    View getMediaView();

    void setHeadlineView(View view);

    void setBodyView(View view);

    void setCallToActionView(View view);

    void setIconView(View view);

    void setStarRatingView(View view);

    void setAdvertiserView(View view);

    void setPriceView(View view);

    void setMediaView(View view);

    void setNativeAd(NativeAd2 nativeAd);

    final class NativeAdViewFinder {
        public static View findViewById(NativeAdView2 nativeAdView, int viewId) {
            Intrinsics.checkNotNullParameter(nativeAdView, "this");
            View view = nativeAdView.getView().findViewById(viewId);
            // findViewById returns null when no child has that id, and this check turns that case
            // into an exception.
            Intrinsics.checkNotNullExpressionValue(view, "view.findViewById(id)");
            return view;
        }
    }
}
