/*
 * Empty type for the reward passed to onUserEarnedReward.
 */
package app.ads;

public interface RewardItem2 {
}
