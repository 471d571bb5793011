// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
// A load succeeds on the main thread; show() opens the ad, counts an impression and closes it.
package com.google.android.gms.ads;

import android.content.Context;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loading;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException("The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        loading = true;
        // Every load succeeds; onAdFailedToLoad is never called here, while the SDK calls it on no
        // fill or network errors.
        MobileAds.post(() -> {
            loading = false;
            loaded = true;
            if (adListener != null) adListener.onAdLoaded();
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) return;
        loaded = false;
        MobileAds.post(() -> {
            AdListener l = adListener;
            if (l == null) return;
            l.onAdOpened();
            l.onAdImpression();
            l.onAdClosed();
        });
    }
}
