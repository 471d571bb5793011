/*
 * Callback that receives a native ad once it has loaded.
 */
package app.ads;

public interface NativeAdLoadListener {
    void onNativeAdLoaded(NativeAd2 nativeAd);
}
