package house;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.weather.thunder.LandscapeContext;
import house.parts.BalconyPart;
import house.parts.SmokeHousePart;
import rs.lib.mp.json.JsonUtils;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.stage.landscape.parts.HouseSmokePart;
import yo.lib.gl.town.house.House;
import yo.lib.gl.town.man.Man;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationMetadata;

/**
 * A town landscape on the main screen's GL stage, with a smoking house whose balcony gets a man:
 * the windows of the awake rooms light up at night, the chimney smokes, and a man dressed for the
 * weather comes out on the balcony, stands and goes back in.
 */
@RunWith(RobolectricTestRunner.class)
public class TownLandscapeTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private static final long HOUR = 3600000L;

    @Test
    public void housesLightTheirWindowsSmokeAndAManComesOutOnTheBalcony() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = fragment.getController().getGlViewHolder().glView.renderer;
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 800, 600);
        LocationMetadata metadata = new LocationMetadata();
        metadata.readJson(JsonUtils.parseObject("{\"id\":\"2640729\",\"name\":\"Oxford\",\"rawId\":\"3562981/2640729\"}"));
        LocationInfos.INSTANCE.put(new LocationInfo(metadata));

        LandscapeContext context = new LandscapeContext(renderer);
        context.setTimeAndPlace(21 * HOUR, new EarthPosition(51.7, 0.0));
        context.setLight(0x4a5a8c, 0x2a3350, true);
        TownLandscape landscape = new TownLandscape();
        landscape.init(context);
        SmokeHousePart house = new SmokeHousePart("house", 1f);
        house.add(new BalconyPart());
        landscape.getView().landPart.add(house);
        Task preload = landscape.createPreloadTask();
        preload.start();
        for (int i = 0; i < 200 && !preload.isFinished(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        assertTrue(preload.isSuccess());
        renderer.getStage().addChild(landscape);
        landscape.setViewport(800, 600);
        landscape.attach();
        landscape.setPlay(true);

        // 21:00 at night: the living rooms (up to 22-23.5) are lit, the bedroom (asleep from 19-19.5) is not.
        DisplayContainer dob = (DisplayContainer) house.dob;
        assertLit(true, dob, "w1");
        assertLit(true, dob, "w4");
        assertLit(false, dob, "w5");
        context.setTimeAndPlace(23 * HOUR + 50 * 60000L, new EarthPosition(51.7, 0.0));
        assertLit(false, dob, "w1");

        HouseSmokePart smoke = (HouseSmokePart) house.children.get(0);
        assertNotNull(smoke.getSmoke());
        assertTrue(smoke.getSmoke().getParent() == dob.getChildByNameOrNull("smoke"));
        assertFalse(smoke.getSmoke().getChildren().isEmpty());

        landscape.specialEvent("r");
        Man man = (Man) dob.getChildAt(0);
        assertEquals("Profile", man.getManBody().getCurrentArmature().name);
        assertNotNull(man.getManBody().getCurrentArmature().findBone("Head").display.getChildByNameOrNull("skin"));
        long t = 1000;
        context.ticker.tick(t);
        boolean stood = false;
        for (int i = 0; i < 250 && !man.isDisposed(); i++) {
            t += 100;
            context.ticker.tick(t);
            if (!man.isDisposed() && "Front".equals(man.getManBody().getCurrentArmature().name)) stood = true;
        }
        assertTrue(stood);
        assertTrue(man.isDisposed());
        assertFalse(dob.getChildren().contains(man));

        landscape.detach();
        landscape.dispose();
        context.dispose();
    }

    private static void assertLit(boolean lit, DisplayContainer house, String window) {
        float[] ct = house.getChildByNameOrNull(window).getColorTransform();
        // A lit window is painted flat in the window light: no multiplier, the light's colour added.
        boolean flat = ct[0] == 0f && ct[4] == ((House.WINDOW_LIGHT >> 16) & 255) / 255f;
        assertEquals(window, lit, flat);
    }
}
