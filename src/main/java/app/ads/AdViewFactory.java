/*
 * Factory contract that keeps an ad provider behind the app's own types. It creates banners,
 * sizes, native ad views, rewarded, showable and full-screen ads, location request builders and ad
 * builders, each from a context, inflater or unit id.
 */
package app.ads;

import android.content.Context;
import android.view.LayoutInflater;

public interface AdViewFactory {
    BannerAd createBannerAd(Context context);
    AdSize2 createAdSize();
    AdSize2 createAdSizeForWidth(Context context, int px);
    AdSize2 createSmartAdSize();
    NativeAdView2 inflateNativeAdView(LayoutInflater inflater);
    NativeAdView2 createNativeAdView(LayoutInflater inflater);
    RewardedAdLoader createRewardedAd(Context context, String adUnitId);
    ShowableAd createShowableAd(Context context);
    FullScreenAd createFullScreenAd(Context context);
    LocationAdBuilder createLocationBuilder();
    AdBuilder createAdBuilder(Context context, String adUnitId);
}
