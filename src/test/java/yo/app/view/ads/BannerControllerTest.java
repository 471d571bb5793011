/*
 * Tests the main screen's ad banner. It also provides startApp, which the other ad tests use.
 * startApp builds MainActivity and pumps the main looper until the host's model has loaded,
 * because the screen starts its ads only after that. The test finds the AdView in the banner
 * container and checks that the stub is hidden. It then marks ads removed in the server state and
 * expects the container gone and the banner detached.
 */
package yo.app.view.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import yo.activity.MainActivity;
import yo.app.R;
import yo.host.HostApp;

@RunWith(RobolectricTestRunner.class)
public class BannerControllerTest {

    /** Starts the app and lets the host's model load, after which the main screen starts its ads. */
    public static MainActivity startApp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Up to 3000 rounds of a 10 ms sleep plus a looper idle give the model about 30 s.
        // Sleeping lets background loading advance, while idling delivers what it posts to the
        // main thread.
        for (int i = 0; i < 3000 && !HostApp.getInstance().isModelLoaded(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("the host's model loads", HostApp.getInstance().isModelLoaded());
        // One more idle after the model is loaded runs the work that loading posted, such as
        // starting the ads.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Scans only direct children and returns null when none is an AdView, which the final
     * assertion relies on.
     */
    private static AdView findBanner(ViewGroup container) {
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof AdView) return (AdView) container.getChildAt(i);
        }
        return null;
    }

    @Test
    public void theMainScreenLoadsABannerAndAPaidLicenceRemovesIt() throws InterruptedException {
        MainActivity activity = startApp();
        ViewGroup container = activity.findViewById(R.id.ads_banner);
        assertEquals(View.VISIBLE, container.getVisibility());
        AdView banner = findBanner(container);
        assertNotNull(banner);
        assertEquals(1, banner.getChildCount());
        assertEquals(View.INVISIBLE, container.findViewById(R.id.stub).getVisibility());

        // No looper idle follows, so the assertions below require setAdsRemoved to hide the
        // container and drop the banner at once.
        HostApp.getInstance().getModel().getServerState().setAdsRemoved(true);
        assertEquals(View.GONE, container.getVisibility());
        assertNull(findBanner(container));
    }
}
