/*
 * Adapts the SDK's RewardedAd, bound to one unit id when constructed, to the app's
 * RewardedAdLoader. loadAd and showAd each register a new anonymous SDK callback that forwards
 * every event to the listener given with that call, and isLoaded reads the SDK state. Earned
 * rewards reach the app wrapped in RewardItemWrapper.
 */
package yo.host.ads;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAdCallback;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import app.ads.AdWrapper;
import app.ads.RewardedAdLoadListener;
import app.ads.RewardedAdLoader;
import app.ads.RewardedAdShowListener;
import kotlin.jvm.internal.Intrinsics;

public final class RewardedAdWrapper implements RewardedAdLoader {
    private final com.google.android.gms.ads.rewarded.RewardedAd rewardedAd;

    public RewardedAdWrapper(Context context, String id) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(id, "id");
        // The unit id is fixed for this wrapper; another id needs a new instance.
        rewardedAd = new com.google.android.gms.ads.rewarded.RewardedAd(context, id);
    }

    @Override
    public void showAd(Activity activity, RewardedAdShowListener callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // Error codes pass through unchanged here and no message text is added, unlike the banner
        // and interstitial bridges.
        rewardedAd.show(activity, new RewardedAdCallback() {
            @Override
            public void onRewardedAdClosed() {
                callback.onRewardedAdClosed();
            }

            @Override
            public void onRewardedAdFailedToShow(int errorCode) {
                callback.onRewardedAdFailedToShow(errorCode);
            }

            @Override
            public void onRewardedAdOpened() {
                callback.onRewardedAdOpened();
            }

            @Override
            public void onUserEarnedReward(RewardItem reward) {
                // A null reward throws before the app listener is reached.
                Intrinsics.checkNotNullParameter(reward, "reward");
                callback.onUserEarnedReward(new RewardItemWrapper(reward));
            }
        });
    }

    @Override
    public void loadAd(AdWrapper request, RewardedAdLoadListener callback) {
        Intrinsics.checkNotNullParameter(request, "request");
        Intrinsics.checkNotNullParameter(callback, "callback");
        // The wrapper's payload must be an SDK AdRequest; the outcome arrives only through the
        // callbacks below.
        rewardedAd.loadAd((AdRequest) request.getAd(), new RewardedAdLoadCallback() {
            @Override
            public void onRewardedAdFailedToLoad(int errorCode) {
                callback.onRewardedAdFailedToLoad(errorCode);
            }

            @Override
            public void onRewardedAdLoaded() {
                callback.onRewardedAdLoaded();
            }
        });
    }

    @Override
    public boolean isLoaded() {
        return rewardedAd.isLoaded();
    }
}
