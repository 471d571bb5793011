package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.WeatherRequest;
import app.lib.model.weather.core.WeatherSettings;
import app.weather.thunder.LandscapeContext;
import weather.cache.CurrentWeatherRecord;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

/**
 * The main screen's landscape stands over the selected location (the home) at the present time
 * once the host model is loaded, and moves when the home moves, into the weather cached for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeTimeAndPlaceTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void skyFollowsTheSelectedLocationAndTheClock() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView view = fragment.getController().getGlViewHolder().glView;
        StageRenderer renderer = MainActivityTest.startGl(activity);
        HostApp host = HostApp.geti();
        MainActivityTest.idleUntilModelLoaded(host);
        ShadowLooper.idleMainLooper();
        renderer.onDrawFrame(gl);

        LandscapeContext context = view.getLandscapeHost().getContext();
        // the default home, Oxford, now
        assertEquals(51.75, context.getEarthPosition().latitude, 0.01);
        assertEquals(-1.26, context.getEarthPosition().longitude, 0.01);
        assertEquals(System.currentTimeMillis(), context.getTimeMs(), 120_000);

        LocationModel model = host.getModel().getLandscapeModel();
        String oldHome = model.getHomeId();
        LocationInfo sydney = sydney();
        try {
            model.addLocation(sydney);
            model.setHomeId(sydney.getServerId());
            renderer.onDrawFrame(gl);
            assertEquals(-33.87, context.getEarthPosition().latitude, 0.01);
            // the sun and the moon are worked out for the southern sky
            assertTrue(context.getAstro().latitude < 0);
            // the weather downloaded for the location reaches the sky
            WeatherRequest request = model.getRequest(sydney.getServerId(), "current");
            CurrentWeatherRecord record = new CurrentWeatherRecord(request.getLocationId(), "current", request.getProviderId());
            record.getWeather().sky.clouds.setValue("overcast");
            WeatherSettings.getCache().putRecord(request, record, false, true);
            renderer.onDrawFrame(gl);
            assertEquals("overcast", context.getWeather().sky.clouds.getValue());
        } finally {
            model.setHomeId(oldHome);
            model.removeLocationId(sydney.getServerId());
            LocationInfos.INSTANCE.remove(sydney);
        }
    }

    /** Sydney, a location in the southern sky and another country than the default home's. */
    public static LocationInfo sydney() {
        return LocationInfo.Factory.fromJson(
                "{\"server\":{\"id\":\"gn:2147714\",\"rawId\":\"2077456/2147714\",\"displayName\":\"Sydney\",\"latitude\":-33.87,\"longitude\":151.21,\"timeZone\":10}}");
    }
}
