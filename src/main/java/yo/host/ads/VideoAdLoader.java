/*
 * Configures an SDK AdLoader.Builder for native ads on one unit id and turns it into a LoadableAd.
 * setAdListener and setNativeAdListener each add to the same builder and return this for chaining,
 * and build then produces an AdLoaderWrapper whose setListener starts the actual load. Each loaded
 * native ad is logged with its mediation adapter and handed to the app as a NativeAdWrapper.
 */
package yo.host.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.ResponseInfo;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import app.ads.AdBuilder;
import app.ads.AdListener2;
import app.ads.LoadableAd;
import app.ads.NativeAdLoadListener;
import kotlin.jvm.internal.Intrinsics;
import rs.lib.mp.Log2;

public final class VideoAdLoader implements AdBuilder {
    private final AdLoader.Builder builder;

    public VideoAdLoader(Context context, String unitId) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(unitId, "unitId");
        this.builder = new AdLoader.Builder(context, unitId);
    }

    /**
     * Called by the SDK for each loaded native ad; the log shows null for the adapter when the ad
     * has no response info.
     */
    private static final void handleNativeAdLoaded(NativeAdLoadListener onLoaderListener, NativeAd it) {
        Intrinsics.checkNotNullParameter(onLoaderListener, "$onLoaderListener");
        Intrinsics.checkNotNullExpressionValue(it, "it");
        NativeAdWrapper nativeAd = new NativeAdWrapper(it);
        ResponseInfo responseInfo = it.getResponseInfo();
        Log2.log("Native.onAdLoaded(), mediationClass=" + (responseInfo == null ? null : responseInfo.getMediationAdapterClassName()));
        onLoaderListener.onNativeAdLoaded(nativeAd);
    }

    @Override
    public AdBuilder setAdListener(AdListener2 onLoaderListener) {
        Intrinsics.checkNotNullParameter(onLoaderListener, "onLoaderListener");
        this.builder.withAdListener(new AdListener() {

            @Override
            public void onAdClicked() {
                onLoaderListener.onAdClicked();
            }

            @Override
            public void onAdClosed() {
                onLoaderListener.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // No message text is derived here; only the code is forwarded, with an empty
                // string.
                onLoaderListener.onAdFailedToLoad(errorCode, "");
            }

            @Override
            public void onAdImpression() {
                onLoaderListener.onAdImpression();
            }

            @Override
            public void onAdLeftApplication() {
                onLoaderListener.onAdLeftApplication();
            }

            @Override
            public void onAdLoaded() {
                onLoaderListener.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                onLoaderListener.onAdOpened();
            }
        });
        // Returning the same instance lets callers chain the setters before build.
        return this;
    }

    @Override
    public AdBuilder setNativeAdListener(NativeAdLoadListener onLoaderListener) {
        Intrinsics.checkNotNullParameter(onLoaderListener, "onLoaderListener");
        // Besides the load callback, asks for custom mute-this-ad support and places the AdChoices
        // icon in the top right corner.
        this.builder.forNativeAd(ad -> handleNativeAdLoaded(onLoaderListener, ad)).withNativeAdOptions(new NativeAdOptions.Builder().setRequestCustomMuteThisAd(true).setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build());
        return this;
    }

    @Override
    public LoadableAd build() {
        // Each call builds a new AdLoader from the builder's current settings and wraps it;
        // loading begins only when the wrapper's setListener is called.
        AdLoader wrap = this.builder.build();
        Intrinsics.checkNotNullExpressionValue(wrap, "native.build()");
        return new AdLoaderWrapper(wrap);
    }
}
