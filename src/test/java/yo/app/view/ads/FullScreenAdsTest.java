/*
 * Exercises the full-screen ad owners directly rather than through the app's own instances. A new
 * AppOpenAdOwner loads, shows over the activity and reports the close through its callback, and by
 * then it has started another load task. A rewarded-video controller with an interstitial fallback
 * reports success through its onFinish event. Each step idles the main looper once so that queued
 * ad callbacks run.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.event.EventListener;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.AppContext;

@RunWith(RobolectricTestRunner.class)
public class FullScreenAdsTest {

    private static AppContext appOf(MainActivity activity) {
        return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(yo.app.R.id.fragment_container)).getApp();
    }

    @Test
    public void theAppOpenAdLoadsShowsAndLoadsTheNext() throws InterruptedException {
        MainActivity activity = BannerControllerTest.startApp();
        AppOpenAdOwner owner = new AppOpenAdOwner();
        owner.load();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owner.getLoadTask().isSuccess());
        // Clearing the finished task means the later non-null check proves that showing started a
        // new load.
        owner.setLoadTask(null);

        // Single-element arrays let the lambdas record results, since captured locals must be
        // effectively final.
        boolean[] closed = {false};
        owner.showAd(activity, () -> closed[0] = true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed[0]);
        assertNotNull(owner.getLoadTask());
    }

    @Test
    public void theRewardedVideoLoadsBehindTheCountdownAndRewards() throws InterruptedException {
        MainActivity activity = BannerControllerTest.startApp();
        AppContext app = appOf(activity);
        RewardedVideoWithFallbackController controller = new RewardedVideoWithFallbackController(activity, new RewardedVideoOwner(app), new InterstitialOwner(app));
        // Starting at null tells a controller that never finished apart from one that finished
        // with false.
        Boolean[] success = {null};
        controller.onFinish.add((EventListener<RewardedVideoWithFallbackController.FinishEvent>) e -> success[0] = e.success);

        controller.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Boolean.TRUE, success[0]);
    }
}
