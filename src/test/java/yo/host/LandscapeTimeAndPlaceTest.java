/*
 * Runs the real app with a GL renderer that draws frames into a GL10 proxy, and reads the
 * landscape context after those frames. The first test checks the default home's position and
 * clock and waits for its current and forecast weather to be cached. It then runs location
 * onboarding with a simulated GPS fix and follows the new location into position, astronomy,
 * weather, HUD text, and a download after expiry. The second test searches the weather server for
 * a location with a thunderstorm, makes it the home and waits for lightning. Both restore the
 * location model in finally blocks.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static weather.cache.WeatherCacheTest.waitUntil;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.WeatherSettings;
import app.lib.model.weather.server.UrlConfig;
import app.weather.thunder.LandscapeContext;
import app.weather.thunder.bolt.BoltEvent;
import rs.lib.mp.event.EventListener;
import weather.cache.CacheRecord;
import weather.cache.CurrentWeatherRecord;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.activity.location.LocationOnboardingController;
import yo.app.R;
import yo.lib.mp.model.weather.WeatherFormatter;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

/**
 * The main screen's landscape stands over the selected location (the home) at the present time
 * once the host model is loaded, and moves when the home moves, into the weather downloaded for it
 * (again when the screen comes back with the record expired).
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeTimeAndPlaceTest {
    /**
     * Both location permissions, granted and reported together during onboarding.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * A dynamic proxy implementing GL10 whose handler returns null for every call, so frames can
     * be drawn with no GL context behind them.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void skyFollowsTheSelectedLocationAndTheClock() throws Exception {
        // Location and GPS are switched on before the activity is built, so onboarding finds a
        // provider it can take the simulated fix from.
        shadowOf(locationManager()).setLocationEnabled(true);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView view = fragment.getController().getGlViewHolder().glView;
        StageRenderer renderer = MainActivityTest.startGl(activity);
        HostApp host = HostApp.geti();
        MainActivityTest.idleUntilModelLoaded(host);
        ShadowLooper.idleMainLooper();
        // The context is read only after a drawn frame, which is where the test expects model
        // changes to reach it.
        renderer.onDrawFrame(gl);

        LandscapeContext context = view.getLandscapeHost().getContext();
        // the default home, Oxford, now
        assertEquals(51.75, context.getEarthPosition().latitude, 0.01);
        assertEquals(-1.26, context.getEarthPosition().longitude, 0.01);
        // Allows two minutes between the context's time and the clock read here.
        assertEquals(System.currentTimeMillis(), context.getTimeMs(), 120_000);

        LocationModel model = host.getModel().getLandscapeModel();
        // the model loaded: the home's weather is asked of the weather server
        waitUntil(() -> isValid(model, model.getHomeId(), "current") && isValid(model, model.getHomeId(), "forecast"));
        // Snapshot of the model, read back in finally so onboarding's new location and selection
        // do not outlast the test.
        kotlinx.serialization.json.JsonObject saved = model.writeJson();
        try {
            // the first-run location found by GPS is taken, as a user does (Sydney here, unless the
            // device already has a fix)
            LocationOnboardingController onboarding = activity.getLocationOnboardingController();
            onboarding.onExplanationNext();
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
            // The shadow grants the permissions first, so a later permission check agrees with the
            // granted results passed here.
            activity.onRequestPermissionsResult(22, PERMISSIONS, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(-33.87);
            fix.setLongitude(151.21);
            fix.setTime(System.currentTimeMillis());
            // The simulated fix uses the same coordinates as sydney() below.
            shadowOf(locationManager()).simulateLocation(fix);
            waitUntil(onboarding::isFinished);
            String id = model.getSelectedId();
            // Asserts only that the selection moved off this id, not that it is a particular
            // place.
            assertNotEquals("gn:2640729", id);
            // The expected position is looked up for whichever id was selected, rather than taken
            // from the fix.
            EarthPosition place = LocationInfos.INSTANCE.get(id).getEarthPosition();
            renderer.onDrawFrame(gl);
            assertEquals(place.latitude, context.getEarthPosition().latitude, 0.01);
            // the sun and the moon are worked out for its sky
            assertEquals(place.latitude, context.getAstro().latitude, 0.01);
            // its weather is downloaded and reaches the sky
            waitUntil(() -> isValid(model, id, "current"));
            // Reads the same cache record that isValid found, so the comparisons below use the
            // downloaded values.
            CurrentWeatherRecord record = (CurrentWeatherRecord) WeatherSettings.getCache().getRecord(model.getRequest(id, "current"), false);
            renderer.onDrawFrame(gl);
            assertEquals(record.getWeather().sky.clouds.getValue(), context.getWeather().sky.clouds.getValue());
            // Temperatures are floats and are compared within 0.01.
            assertEquals(record.getWeather().temperature.getValue(), context.getWeather().temperature.getValue(), 0.01f);
            // and the HUD shows its temperature
            assertEquals(WeatherFormatter.INSTANCE.formatTemperature(record.getWeather(), true, false),
                    fragment.getApp().getGlController().screen.getInfoFlowController().getTemperatureText().getText());

            // back in front with the record expired: it is downloaded again
            record.setMaxAgeSec(0);
            // Passing through stop and back to resume is the return to the front; the record's
            // zero max age makes it invalid, so the wait passes only after a new download.
            controller.pause().stop().start().resume();
            waitUntil(() -> isValid(model, id, "current"));
        } finally {
            // Geo-location is switched off as well, so later tests do not follow GPS.
            model.readJson(saved);
            model.setGeoLocationEnabled(false);
        }
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Returns false when no record exists yet as well as when the record is no longer valid; it is
     * public so other tests can poll with it.
     */
    public static boolean isValid(LocationModel model, String locationId, String requestId) {
        CacheRecord record = WeatherSettings.getCache().getRecord(model.getRequest(locationId, requestId), false);
        return record != null && record.isValid();
    }

    @Test
    public void aThunderstormDownloadedForTheSelectedLocationBringsLightning() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = MainActivityTest.startGl(activity);
        HostApp host = HostApp.geti();
        MainActivityTest.idleUntilModelLoaded(host);
        LandscapeContext context = fragment.getController().getGlViewHolder().glView.getLandscapeHost().getContext();

        // a place where the weather server has a thunderstorm now (before its nowcast)
        int n = 1000;
        while (n < 100_000 && !currentWeather("gn:" + n).split("\"nowcasting\"")[0].contains("\"thunderstorm\":{\"value\":\"yes\"}")) n += 37;
        // Only the id comes from the search; the name, coordinates and time zone are fixed.
        LocationInfo storm = LocationInfo.Factory.fromJson("{\"server\":{\"id\":\"gn:" + n + "\",\"rawId\":\"2434508/" + n
                + "\",\"displayName\":\"Storm\",\"latitude\":10,\"longitude\":20,\"timeZone\":1}}");
        LocationModel model = host.getModel().getLandscapeModel();
        String oldHome = model.getHomeId();
        try {
            model.addLocation(storm);
            model.setHomeId(storm.getServerId());
            // Each poll draws a frame, because the new weather reaches the context only through
            // drawing.
            waitUntil(() -> {
                renderer.onDrawFrame(gl);
                return context.getWeather().sky.isThunderstorm();
            });
            assertEquals("heavy", context.getWeather().sky.precipitation.intensity);
            // the sky flashes
            int[] flashes = {0};
            context.getThunderModel().flashStartEvent.add((EventListener<BoltEvent>) e -> flashes[0]++);
            // One second of looper time gives the thunder model room to start at least one flash.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertTrue(flashes[0] > 0);
        } finally {
            // The old home is restored before the storm location is removed from the model and
            // from LocationInfos.
            model.setHomeId(oldHome);
            model.removeLocationId(storm.getServerId());
            LocationInfos.INSTANCE.remove(storm);
        }
    }

    private static String currentWeather(String locationId) throws java.io.IOException {
        // A plain blocking fetch on the test thread, built from the configured base URL with the
        // request and location as query parameters.
        java.net.URL url = new java.net.URL(UrlConfig.instance.getBaseUrl() + "?request=current&location=" + locationId);
        try (java.io.InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    /** Sydney, a location in the southern sky and another country than the default home's. */
    public static LocationInfo sydney() {
        // The coordinates match the GPS fix simulated in the first test.
        return LocationInfo.Factory.fromJson(
                "{\"server\":{\"id\":\"gn:2147714\",\"rawId\":\"2077456/2147714\",\"displayName\":\"Sydney\",\"latitude\":-33.87,\"longitude\":151.21,\"timeZone\":10}}");
    }
}
