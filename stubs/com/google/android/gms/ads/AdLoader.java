// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
// A native load hands a test native ad (its text and image fields filled) to the native listener
// on the main thread.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class AdLoader {
    private final Builder builder;
    private boolean loading;

    AdLoader(Builder builder) {
        this.builder = builder;
    }

    public void loadAd(AdRequest request) {
        loading = true;
        // Every load succeeds with a test ad, and the stored AdListener and NativeAdOptions are
        // never used, whereas the SDK reports failures, impressions and clicks to that listener.
        MobileAds.post(() -> {
            loading = false;
            if (builder.nativeListener != null) {
                builder.nativeListener.onNativeAdLoaded(NativeAd.createTestAd(builder.context));
            }
        });
    }

    public boolean isLoading() {
        return loading;
    }

    public static class Builder {
        final Context context;
        final String adUnitId;
        NativeAd.OnNativeAdLoadedListener nativeListener;
        AdListener adListener;
        NativeAdOptions options;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            nativeListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            adListener = listener;
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            this.options = options;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
