/*
 * Checks the host's AdMob factory through a started app. createAdSize hands back one shared
 * instance. A location builder whose location is cleared builds a request that carries npa "1" in
 * the AdMob network extras. A banner given that request loads and ends up holding one child view.
 * The second test makes sure a cleared location is missing from the built request.
 */
package yo.host.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.ads.AdListener2;
import app.ads.AdViewFactory;
import app.ads.AdWrapper;
import app.ads.BannerAd;
import app.ads.LocationAdBuilder;
import yo.activity.MainActivity;
import yo.app.view.ads.BannerControllerTest;
import yo.host.HostApp;

@RunWith(RobolectricTestRunner.class)
public class AdMobAdFactoryTest {

    @Test
    public void theHostsFactoryLoadsANonPersonalizedBanner() throws InterruptedException {
        MainActivity activity = BannerControllerTest.startApp();
        AdViewFactory factory = HostApp.getInstance().adFactory;
        assertTrue(factory instanceof AdMobAdFactory);
        // Both calls return the same size object.
        assertSame(factory.createAdSize(), factory.createAdSize());

        LocationAdBuilder builder = factory.createLocationBuilder();
        // Clearing the location is what makes the built request non-personalized, as the npa check
        // below shows.
        builder.clearLocation();
        AdWrapper request = builder.build();
        assertEquals("1", ((AdRequest) request.getAd()).getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));

        // A one-element array lets the anonymous listener record the load.
        boolean[] loaded = {false};
        BannerAd banner = factory.createBannerAd(activity);
        banner.setAdUnitId("ADMOB_BANNER_AD_UNIT_ID");
        banner.setAdSize(factory.createAdSize());
        banner.setAdListener(new AdListener2() {
            @Override
            public void onAdLoaded() {
                loaded[0] = true;
            }
        });
        // The banner is handed the built request; its load finishes on the main looper, which is
        // idled before the flag is checked.
        banner.setLoadListener(request);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(loaded[0]);
        assertEquals(1, ((ViewGroup) banner.getView()).getChildCount());
    }

    @Test
    public void aLocationSetBeforeTheConsentRefusalIsNotSent() {
        // NoAdProvider is used here as a plain LocationAdBuilder.
        LocationAdBuilder builder = new NoAdProvider();
        builder.setLocation(new Location("app"));
        builder.clearLocation();
        // A location set before clearLocation must not reach the built request.
        assertNull(((AdRequest) builder.build().getAd()).getLocation());
    }
}
