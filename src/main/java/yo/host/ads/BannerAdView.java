/*
 * Adapts an SDK banner AdView to the app's BannerAd interface. The constructor creates the view;
 * callers then set the unit id and size, attach an AdListener2 through the BannerAdListener bridge
 * and start a load with setLoadListener. getView exposes that same view for layout, while pause,
 * resume, destroy and setVisibility forward to it. Load failures are reported as the SDK code plus
 * a short text.
 */
package yo.host.ads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.ResponseInfo;

import app.ads.AdListener2;
import app.ads.AdSize2;
import app.ads.AdWrapper;
import app.ads.BannerAd;
import kotlin.jvm.internal.Intrinsics;

public final class BannerAdView implements BannerAd {
    private final Context context;
    private final AdView adView;
    /**
     * Last size passed to setAdSize.
     */
    private AdSize2 adSize;

    public BannerAdView(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.adView = new AdView(context);
    }

    @Override
    public void setAdUnitId(String value) {
        Intrinsics.checkNotNullParameter(value, "value");
        this.adView.setAdUnitId(value);
    }

    @Override
    @SuppressLint({"MissingPermission"})
    public void setLoadListener(AdWrapper request) {
        Intrinsics.checkNotNullParameter(request, "request");
        this.adView.loadAd((AdRequest) request.getAd());
    }

    /**
     * Bridges SDK banner callbacks one to one to an AdListener2, adding a message text for load
     * failures.
     */
    public static final class BannerAdListener extends AdListener {

        private final AdListener2 listener;

        public BannerAdListener(AdListener2 delegate) {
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
            // Known SDK codes get a short label and any other code keeps the empty message; for
            // example ERROR_CODE_NO_FILL is passed on with "No fill".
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
        // Null detaches any listener from the view; otherwise a new bridge wraps the given
        // listener and replaces the previous one.
        if (listener == null) {
            this.adView.setAdListener(null);
        } else {
            BannerAdListener adListener = new BannerAdListener(listener);
            this.adView.setAdListener(adListener);
        }
    }

    @Override
    public void setAdSizeIndex(int id) {
        // The value becomes the Android view id of the banner; the size itself is set through
        // setAdSize.
        this.adView.setId(id);
    }

    @Override
    public void destroy() {
        this.adView.destroy();
    }

    @Override
    public void setAdSize(AdSize2 size) {
        // Null is rejected up front; the size's native object must be an SDK AdSize, as AdSizeAd
        // wraps, or the cast throws.
        if (size == null) {
            throw new IllegalStateException("Required value was null.");
        }
        this.adSize = size;
        this.adView.setAdSize((AdSize) size.getNativeObject());
    }

    @Override
    public String getMediationAdapterClassName() {
        ResponseInfo resp = this.adView.getResponseInfo();
        // The view may have no response info, for example before any load has finished, and then
        // null is returned.
        return resp == null ? null : resp.getMediationAdapterClassName();
    }

    @Override
    public View getView() {
        return this.adView;
    }

    @Override
    public void pause() {
        this.adView.pause();
    }

    @Override
    public void resume() {
        this.adView.resume();
    }

    @Override
    public void setVisibility(int visibility) {
        this.adView.setVisibility(visibility);
    }
}
