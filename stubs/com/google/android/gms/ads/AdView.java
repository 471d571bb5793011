// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
// The banner view: a load fills it with a plain solid placeholder of the ad size, then reports
// loaded and an impression to its listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public static final int PLACEHOLDER_COLOR = 0xFF4A7FB0;

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private ResponseInfo responseInfo;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        // A second call just replaces the value here, as does setAdSize; the SDK throws
        // IllegalStateException when the ad unit ID or ad size is set a second time.
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener listener) {
        this.adListener = listener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public boolean isPaused() {
        return paused;
    }

    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException("The ad size and ad unit ID must be set before loadAd is called.");
        }
        MobileAds.post(() -> {
            if (destroyed) return;
            removeAllViews();
            View placeholder = new View(getContext());
            placeholder.setBackgroundColor(PLACEHOLDER_COLOR);
            addView(placeholder, new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
            responseInfo = new ResponseInfo();
            AdListener l = adListener;
            if (l != null) {
                l.onAdLoaded();
                l.onAdImpression();
            }
        });
    }

    public void pause() {
        // Only a flag: this stub has no refresh or network work to pause, and loadAd ignores it.
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
        adListener = null;
        removeAllViews();
    }
}
