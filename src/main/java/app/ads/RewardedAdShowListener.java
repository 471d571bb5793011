/*
 * No-op callbacks for showing a rewarded ad: opened, closed, failed to show, and reward earned.
 */
package app.ads;

public class RewardedAdShowListener {
    public void onRewardedAdClosed() {}

    public void onUserEarnedReward(RewardItem2 reward) {
    }

    public void onRewardedAdFailedToShow(int errorCode) {

    }

    public void onRewardedAdOpened() {}
}
