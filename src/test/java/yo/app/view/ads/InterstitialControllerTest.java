/*
 * Both tests store a launch count of 10 before starting the app. The first test sends show
 * requests in sequence: the first shows no dialog but leaves the native splash ad loaded, the
 * second shows a dialog counted as an open native window, the close button ends it, and a request
 * straight after the close stays hidden. The second test gives the exit dialog three seconds of
 * looper time, presses back, and expects the dialog's button to finish the activity.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.AppContext;
import yo.host.model.options.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class InterstitialControllerTest {

    @Test
    public void theFirstRequestOnlyPreloadsTheNextShowsTheAdThenTheTimeoutHoldsBack() throws InterruptedException {
        // Stored before startApp so the value is already there when the app starts.
        PreferenceStore.putLong("launchCount", 10);
        MainActivity activity = BannerControllerTest.startApp();
        AppContext app = ((MainFragment) activity.getSupportFragmentManager().findFragmentById(yo.app.R.id.fragment_container)).getApp();
        InterstitialController interstitial = app.getInterstitialController();

        interstitial.requestShow();
        shadowOf(Looper.getMainLooper()).idle();
        // A null latest dialog shows that the first request opened no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(app.getNativeSplashAd().isLoaded());

        interstitial.requestShow();
        assertTrue(interstitial.isVisible());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(app.isNativeWindowOpen());

        ShadowDialog.getLatestDialog().findViewById(yo.app.R.id.close_ad).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(interstitial.isVisible());
        assertFalse(app.isNativeWindowOpen());

        // Sent right after the close, so the request falls inside the hold-back time and must not
        // show.
        interstitial.requestShow();
        assertFalse(interstitial.isVisible());
    }

    @Test
    public void backOpensTheExitDialogWithItsPreloadedAdAndItsButtonLeaves() throws InterruptedException {
        PreferenceStore.putLong("launchCount", 10);
        MainActivity activity = BannerControllerTest.startApp();
        // Three seconds of looper time let the exit dialog's ad preload before back is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The first back press only opens the dialog; leaving the activity is left to the dialog's
        // button.
        assertFalse(activity.isFinishing());
        ShadowDialog.getLatestDialog().findViewById(yo.app.R.id.tap_again_to_exit).performClick();
        assertTrue(activity.isFinishing());
    }
}
