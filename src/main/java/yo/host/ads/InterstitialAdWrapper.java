/*
 * Adapts the SDK's InterstitialAd, created once per wrapper, to the app's ShowableAd interface.
 * Callers set the unit id, attach an AdListener2 and start a load with setLoadListener; isLoaded
 * and isLoading read the SDK's own state, and show displays what the SDK has loaded. SDK callbacks
 * pass through InterstitialAdListener, which adds a text for known load error codes.
 */
package yo.host.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import app.ads.AdListener2;
import app.ads.AdWrapper;
import app.ads.ShowableAd;
import kotlin.jvm.internal.Intrinsics;

public final class InterstitialAdWrapper implements ShowableAd {
    private final com.google.android.gms.ads.InterstitialAd interstitialAd;

    public InterstitialAdWrapper(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);

    }

    @Override
    public void setAdUnitId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.interstitialAd.setAdUnitId(value);
    }

    @Override
    public void setLoadListener(AdWrapper request) {
        Intrinsics.checkNotNullParameter(request, "request");
        // Starts a load; the wrapper's payload must be an SDK AdRequest or the cast throws.
        this.interstitialAd.loadAd((AdRequest) request.getAd());
    }

    /**
     * Forwards each SDK interstitial callback unchanged to an AdListener2, except that load
     * failures also carry a message.
     */
    public static final class InterstitialAdListener extends AdListener {

        private final AdListener2 listener;

        public InterstitialAdListener(AdListener2 delegate) {
            Intrinsics.checkNotNullParameter(delegate, "delegate");
            this.listener = delegate;
        }

        @Override
        public void onAdClicked() {
            this.listener.onAdClicked();
        }

        @Override
        public void onAdClosed() {
            this.listener.onAdClosed();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            String msg = "";
            // Internal, invalid-request, network and no-fill codes get a label; any other code is
            // sent with an empty message.
            switch (errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    msg = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    msg = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    msg = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    msg = "No fill";
                    break;
            }
            this.listener.onAdFailedToLoad(errorCode, msg);
        }

        @Override
        public void onAdImpression() {
            this.listener.onAdImpression();
        }

        @Override
        public void onAdLeftApplication() {
            this.listener.onAdLeftApplication();
        }

        @Override
        public void onAdLoaded() {
            this.listener.onAdLoaded();
        }

        @Override
        public void onAdOpened() {
            this.listener.onAdOpened();
        }
    }

    @Override
    public void setAdListener(AdListener2 listener) {
        // Passing null removes the listener; otherwise a fresh bridge replaces any earlier one.
        if (listener == null) {
            this.interstitialAd.setAdListener(null);
        } else {
            InterstitialAdListener adListener = new InterstitialAdListener(listener);
            this.interstitialAd.setAdListener(adListener);
        }
    }

    @Override
    public boolean isLoaded() {
        return this.interstitialAd.isLoaded();
    }

    @Override
    public boolean isLoading() {
        return this.interstitialAd.isLoading();
    }

    @Override
    public void show() {
        // No isLoaded check happens here; the SDK decides what to do when nothing is loaded.
        this.interstitialAd.show();
    }
}
