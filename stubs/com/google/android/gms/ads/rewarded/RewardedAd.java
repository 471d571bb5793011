// Stand-in for the Google Mobile Ads SDK (play-services-ads 19.x API), which no registry serves here.
// A load succeeds on the main thread; show() opens the video, grants one reward and closes it.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedAd {
    private final String adUnitId;
    private boolean loaded;

    public RewardedAd(Context context, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /**
     * Never fails and sends no request, unlike the SDK.
     */
    public void loadAd(AdRequest request, RewardedAdLoadCallback callback) {
        post(() -> {
            loaded = true;
            callback.onRewardedAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show(Activity activity, RewardedAdCallback callback) {
        if (!loaded) {
            post(() -> callback.onRewardedAdFailedToShow(AdRequest.ERROR_CODE_INTERNAL_ERROR));
            return;
        }
        loaded = false;
        // No full-screen ad is shown, while the SDK takes the reward type and amount from the ad
        // unit.
        post(() -> {
            callback.onRewardedAdOpened();
            callback.onUserEarnedReward(new RewardItem() {
                @Override
                public String getType() {
                    return "reward";
                }

                @Override
                public int getAmount() {
                    return 1;
                }
            });
            callback.onRewardedAdClosed();
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
