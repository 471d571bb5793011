// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
// The test native ad: plain texts, a 4-star rating and a solid-colour icon.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.ads.ResponseInfo;

public class NativeAd {
    private final String headline;
    private final String body;
    private final String callToAction;
    private final Image icon;
    private final String price;
    private final Double starRating;
    private final String advertiser;
    private boolean destroyed;

    NativeAd(String headline, String body, String callToAction, Image icon, String price, Double starRating, String advertiser) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        this.icon = icon;
        this.price = price;
        this.starRating = starRating;
        this.advertiser = advertiser;
    }

    /**
     * Not in the SDK, which hands out native ads only from an AdLoader; this builds one fixed ad
     * without any request.
     */
    public static NativeAd createTestAd(Context context) {
        return new NativeAd("Test Ad", "A plain test ad in place of a served one.", "Open",
                new Image(new ColorDrawable(0xFF4A7FB0)), "Free", 4.0, "Test advertiser");
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public String getPrice() {
        return price;
    }

    public Double getStarRating() {
        return starRating;
    }

    public String getAdvertiser() {
        return advertiser;
    }

    public ResponseInfo getResponseInfo() {
        return new ResponseInfo();
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Only sets the flag that isDestroyed reads, while the SDK's destroy releases the ad's
     * resources.
     */
    public void destroy() {
        destroyed = true;
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}
