/*
 * Holds an SDK reward item behind the app's RewardItem2 type so reward callbacks can pass it on;
 * it exposes no values of its own.
 */
package yo.host.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

import app.ads.RewardItem2;
import kotlin.jvm.internal.Intrinsics;

public final class RewardItemWrapper implements RewardItem2 {
    private final RewardItem rewardItem;

    public RewardItemWrapper(RewardItem rewardItem) {
        Intrinsics.checkNotNullParameter(rewardItem, "native");
        this.rewardItem = rewardItem;
    }
}
