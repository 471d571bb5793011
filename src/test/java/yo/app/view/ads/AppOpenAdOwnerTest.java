/*
 * Robolectric tests for the app-open ad owner, run through a started main screen. After start-up,
 * the owner's load task clears to null and leaves a loaded ad. A stop then a restart of the app
 * context shows that ad: the native window opens and then closes, and a new load follows. A task
 * built over a fake ad that never answers checks the load timeout. A rewarded-video request checks
 * that the reward is reported and that no native window stays open.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static weather.cache.WeatherCacheTest.waitUntil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.shadows.ShadowLooper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.AppContext;
import yo.app.R;

@RunWith(RobolectricTestRunner.class)
public class AppOpenAdOwnerTest {

    /**
     * Reuses the banner test's start-up, which waits for the host model, then takes the AppContext
     * from the main container's fragment; the cast requires that fragment to be a MainFragment.
     */
    private static AppContext startApp() throws InterruptedException {
        MainActivity activity = BannerControllerTest.startApp();
        return ((MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).getApp();
    }

    @Test
    public void appOpenAdLoadsAtStartAndShowsWhenTheScreenComesBack() throws Exception {
        AppContext app = startApp();
        AppOpenAdOwner owner = app.getAppOpenAdOwner();
        assertNotNull(owner);
        // Polls until the start-up load task has cleared itself, so the isLoaded check reads a
        // finished load rather than one in progress.
        waitUntil(() -> owner.getLoadTask() == null);
        assertTrue(owner.getAd().isLoaded());

        List<Boolean> windows = new ArrayList<>();
        app.onNativeWindowOpen.add((EventListener<Event>) e -> windows.add(true));
        app.onNativeWindowClose.add((EventListener<Event>) e -> windows.add(false));
        // Stopping and then restarting the context mimics the screen coming back, which is the
        // moment the test expects the ad to be shown.
        app.setStopped(true);
        app.setStopped(false);
        // shown over the screen, closed, and the next one loads
        waitUntil(() -> windows.size() == 2);
        // Exactly one open then one close is required; a second show or a missing close changes
        // the list.
        assertEquals(List.of(true, false), windows);
        waitUntil(() -> owner.getLoadTask() == null && owner.getAd().isLoaded());
    }

    @Test
    public void appOpenAdLoadEndsWithATimeoutErrorWhenNoAdComes() throws Exception {
        AppContext app = startApp();
        waitUntil(() -> app.getAppOpenAdOwner().getLoadTask() == null);
        // an ad whose load never answers
        AppOpenAdTask task = new AppOpenAdTask(new app.ads.FullScreenAd() {
            public void setAdUnitId(String id) { }
            public boolean isLoaded() { return false; }
            public void loadAd(app.ads.AdWrapper request, LoadCallback callback) { }
            public void showAd(android.app.Activity activity, ShowCallback callback) { }
        });
        // The looper time below (60 ms) is longer than this timeout (50 ms), so the task finishes
        // with its timeout error during the idle, without a real-time wait.
        task.timeoutMs = 50;
        task.start();
        ShadowLooper.idleMainLooper(60, TimeUnit.MILLISECONDS);
        assertTrue(task.isFinished());
        assertEquals("timeout", task.getError().getId());
        assertFalse(task.isSuccess());
    }

    @Test
    public void rewardedVideoShowsAndReportsTheReward() throws Exception {
        AppContext app = startApp();
        List<Boolean> results = new ArrayList<>();
        // Each reported outcome is appended, so a duplicate report would make the list differ from
        // a single true.
        app.showRewardedVideo(results::add);
        waitUntil(() -> !results.isEmpty());
        assertEquals(List.of(true), results);
        assertFalse(app.isNativeWindowOpen());
    }
}
