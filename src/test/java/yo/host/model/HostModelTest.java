/*
 * Starts MainActivity before each test, waits for the host model to load and idles the main looper
 * so queued results land. The tests then check the host model: the home is among the locations on
 * a first start, flags set in a location's cache reach LandscapeInfoCollection, the server URLs
 * are set up, and unused locations are purged. Shared global state (Config.isDebug, system
 * properties, the app store) is put back in finally blocks so later tests start from the defaults.
 */
package yo.host.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.lib.model.weather.server.UrlConfig;
import rs.lib.mp.Config;
import shared.lib.app.model.landscape.LocationIdUtil;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.host.HostApp;
import yo.host.model.options.DebugOptions;
import yo.host.model.options.PreferenceStore;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

@RunWith(RobolectricTestRunner.class)
public class HostModelTest {
    private HostModel model;

    @Before
    public void startTheApp() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        HostApp host = HostApp.getInstance();
        MainActivityTest.idleUntilModelLoaded(host);
        // The load's last steps post to the main looper, so it is run once more before the model
        // is used.
        ShadowLooper.idleMainLooper();
        model = host.getModel();
    }

    /** The host model throws in a debug build when the home has no info; a first start must have it. */
    @Test
    public void firstStartHasItsHomeAmongTheLocations() throws Exception {
        // An empty temporary directory acts as location storage that holds nothing, which is how a
        // first start looks.
        java.io.File dir = java.nio.file.Files.createTempDirectory("locations").toFile();
        yo.lib.mp.model.location.LocationModel locations = new yo.lib.mp.model.location.LocationModel();
        locations.setDelegate(() -> dir);
        locations.load();
        // The load must add the home to the location ids even when nothing was stored.
        assertTrue(locations.getLocationIds().contains(locations.getHomeId()));
    }

    @Test
    public void marksLandscapesOfAChangedLocation() {
        LocationInfo home = LocationInfos.INSTANCE.get(model.getLandscapeModel().getHomeId());
        // Flags are set on the home location's cache entries; flush publishes them and the looper
        // idle delivers them.
        home.getLocationCache().requestLandscape("com.example.village").setNew(true);
        home.getLocationCache().requestLandscape("com.example.ocean").setReloadPending(true);
        home.flush();
        ShadowLooper.idleMainLooper();

        LandscapeInfo village = LandscapeInfoCollection.get("com.example.village");
        assertTrue(village.isNew());
        // new at the home: the user is to be told
        assertFalse(village.isNotified());
        LandscapeInfo ocean = LandscapeInfoCollection.get("com.example.ocean");
        assertTrue(ocean.isRedownloadPending());
        assertFalse(ocean.isNew());
        // the locations were saved
        assertTrue(model.getLandscapeModel().getStorage().getFile().exists());
    }

    @Test
    public void pointsTheAppAtItsServers() {
        // Debug mode lets DebugOptions set the base URL; both URL properties start as "config".
        Config.isDebug = true;
        System.setProperty("weather.server.url", "config");
        System.setProperty("location.server.url", "config");
        try {
            DebugOptions.setServerUrl("http://127.0.0.1:8123");
            PreferenceStore.putString("client_id", "id1");
            PlatformInfo.setAppStore(AppStore.HUAWEI);
            model.initYoServers();

            assertEquals("http://127.0.0.1:8123", UrlConfig.INSTANCE.getBaseUrl());
            // The API version is fixed at 2.
            assertEquals(2, UrlConfig.INSTANCE.getApiVersion());
            assertEquals("http://beta_location.forecast-app.example", UrlConfig.INSTANCE.getLocationServerUrl());
            // by default the location server is the local stand-in on this machine
            System.clearProperty("location.server.url");
            assertTrue(UrlConfig.INSTANCE.getLocationServerUrl().startsWith("http://127.0.0.1:"));
            // Wrapping the query in "&" makes each contains check match a whole parameter; "hms"
            // is there because the app store is HUAWEI.
            String query = "&" + LocationIdUtil.getQueryParams() + "&";
            assertTrue(query, query.contains("&client=android&") && query.contains("&hms&"));
            // With AppStore.HUAWEI the store link is still the Play one; only AppStore.AMAZON
            // switches it.
            assertTrue(HostModel.getStoreUrl().startsWith("https://play.google.com/"));
            PlatformInfo.setAppStore(AppStore.AMAZON);
            assertTrue(HostModel.getStoreUrl().startsWith("http://www.amazon.com/"));
        } finally {
            Config.isDebug = false;
            System.clearProperty("weather.server.url");
            System.clearProperty("location.server.url");
            PlatformInfo.setAppStore(AppStore.PLAY_STORE);
        }
    }

    @Test
    public void purgesLocationsNothingUses() {
        // Both ids share one rawId prefix; only the second is pinned.
        LocationInfo unused = LocationInfo.Factory.fromJson("{\"server\":{\"id\":\"gn:100\",\"rawId\":\"2635167/100\"}}");
        LocationInfo pinned = LocationInfo.Factory.fromJson("{\"server\":{\"id\":\"gn:101\",\"rawId\":\"2635167/101\"},\"pinned\":true}");
        LocationInfos.INSTANCE.put(unused);
        LocationInfos.INSTANCE.put(pinned);

        // The purge keeps pinned locations and the home, and drops a location nothing uses.
        model.purgeUnusedLocations();

        assertNull(LocationInfos.INSTANCE.get("gn:100"));
        assertNotNull(LocationInfos.INSTANCE.get("gn:101"));
        assertNotNull(LocationInfos.INSTANCE.get(model.getLandscapeModel().getHomeId()));
    }
}
