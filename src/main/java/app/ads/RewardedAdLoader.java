/*
 * Rewarded ad contract: load a wrapped request, check readiness, then show on an activity.
 */
package app.ads;

import android.app.Activity;

public interface RewardedAdLoader {
    void loadAd(AdWrapper adRequest, RewardedAdLoadListener callback);

    void showAd(Activity activity, RewardedAdShowListener callback);

    boolean isLoaded();
}
