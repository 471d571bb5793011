/*
 * No-op load callbacks for rewarded ads; override success or failure.
 */
package app.ads;

public class RewardedAdLoadListener {
    public void onRewardedAdLoaded() {}
    public void onRewardedAdFailedToLoad(int errorCode) {}
}
