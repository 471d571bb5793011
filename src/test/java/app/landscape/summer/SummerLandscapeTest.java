/*
 * Robolectric checks of the summer landscape on the main screen's landscape host. setUp starts the
 * main activity and GL, opens the landscape by its id by pumping the main looper until the open
 * task ends, then draws one frame. book() finds the season art among the land part's children by
 * display name, and part() finds a named part one level inside it. The tests check the scenery and
 * a tapped airplane, snow on the ground and flowers bending in the wind, and water colour and
 * visibility.
 */
package app.landscape.summer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.Weather;
import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.landscape.parts.AnimatedWaterPart;
import yo.lib.gl.stage.landscape.parts.airplane.Airplane;

/**
 * The summer landscape opened by its id on the main screen's landscape host: its season art with
 * the scenery parts on it, airplanes, flowers in the wind.
 */
@RunWith(RobolectricTestRunner.class)
public class SummerLandscapeTest {
    /**
     * A GL10 whose every call returns null, so the renderer can draw a frame with no real GL
     * behind it.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private LandscapeHost host;
    private SummerLandscape landscape;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = MainActivityTest.startGl(activity);
        host = fragment.getController().getGlViewHolder().glView.getLandscapeHost();

        OpenLandscapeTask task = new OpenLandscapeTask(host, LandscapeLoadTaskFactory.SUMMER_ID);
        task.start();
        // Up to 300 rounds of 20 ms of looper time, which is about 6 s, each with a 5 ms real
        // sleep so work off the main thread can progress; the assert then requires success, not
        // just an end.
        for (int i = 0; i < 300 && !task.isFinished(); i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        assertTrue(task.isSuccess());
        landscape = (SummerLandscape) host.getLandscape();
        // One frame is drawn on the proxy GL before any test runs.
        renderer.onDrawFrame(gl);
    }

    /** The local weather server's weather changes by the hour (rain, snow, mist): measure in calm air. */
    private void calmAir() {
        // A Weather with only hasData set, replacing whatever the host's weather holds.
        Weather calm = new Weather();
        calm.hasData = true;
        host.getContext().setWeather(calm);
    }

    private LandscapePart book() {
        // Parts without a display object are skipped; if no part is named "seasonBook" the test
        // fails with that name.
        for (LandscapePart p : landscape.getView().landPart.children) {
            if (p.dob != null && "seasonBook".equals(p.dob.name)) {
                return p;
            }
        }
        throw new AssertionError("seasonBook");
    }

    /**
     * Searches only the season book's direct children; a missing name fails with that name.
     */
    private LandscapePart part(String name) {
        for (LandscapePart p : book().children) {
            if (p.dob != null && name.equals(p.dob.name)) {
                return p;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void showsTheSummerSceneryWithAirplanes() {
        // The season art is on the land, each scenery part on its object.
        DisplayContainer page = book().getContainer();
        assertEquals("seasonBook", page.name);
        assertNotNull(page.getChildByNameOrNull("tree"));
        assertTrue(part("ground").dob instanceof Sprite);

        // An airplane crosses the sky; a tap makes it loop.
        java.util.List<DisplayObject> before = new java.util.ArrayList<>(page.getChildren());
        landscape.specialEvent("spawnAirplane");
        Airplane plane = null;
        for (DisplayObject d : page.getChildren()) {
            if (d instanceof Airplane && !before.contains(d)) {
                plane = (Airplane) d;
            }
        }
        assertNotNull(plane);
        float x0 = plane.getWorldX();
        // A down followed by an up at the same point makes a tap.
        plane.dispatchMotion(new MouseEvent(MouseEvent.ACTION_DOWN, 0f, 0f, 0L));
        plane.dispatchMotion(new MouseEvent(MouseEvent.ACTION_UP, 0f, 0f, 0L));
        // Ten ticks of 100 each give the plane time to move and turn.
        for (int i = 0; i < 10; i++) {
            plane.tick(100);
        }
        assertTrue("looping", plane.rotationSpeed > 0f);
        // With a delta of 1, this passes only when the plane moved more than 1 unit.
        assertNotEquals(x0, plane.getWorldX(), 1f);
        assertNotEquals(0f, plane.getRotation(), 0.001f);
    }

    @Test
    public void groundTurnsToSnowInWinterAndFlowersBendInTheWind() {
        LandscapeContext context = host.getContext();
        // by day (the light follows the sun at the landscape's time and place)
        context.setTimeAndPlace(12 * 3600000L, new rs.lib.mp.geo.EarthPosition(51.7, 0.0));
        calmAir();
        Sprite ground = (Sprite) part("ground").dob;
        context.setSeasonOverride("summer");
        // Both the context and the ground's colour transform are recomputed after each season
        // change, before the covers are read.
        context.invalidateAll();
        ground.updateColorTransform();
        // A copy, so the summer values compared below can't be changed by the next update.
        float[] summer = ground.getCovers().clone();
        context.setSeasonOverride("winter");
        context.invalidateAll();
        ground.updateColorTransform();
        // Snow lays white over the ground.
        assertTrue(ground.getCovers()[0] > summer[0] + 0.5f);

        Weather weather = new Weather();
        weather.hasData = true;
        // Wind at 12, then 30 rounds of 40 ms (1.2 s of looper time) for the flower to react; its
        // rotation must exceed 0.05 either way.
        weather.wind.speed.setValue(12f);
        context.setWeather(weather);
        DisplayObject flower = ((DisplayContainer) landscape.flowerForeground.getContainer().getChildAt(0)).getChildAt(0);
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
        }
        assertTrue("bend " + flower.getRotation(), Math.abs(flower.getRotation()) > 0.05f);
    }

    @Test
    public void animatedWaterTakesTheColourOfTheWind() {
        calmAir();
        // A water part made here and added to the land, reaching from 100 to 2000 in depth.
        AnimatedWaterPart water = new AnimatedWaterPart("water", null);
        water.setDistanceRange(100f, 2000f);
        landscape.getView().landPart.add(water);
        app.gfx.ColoredQuad sheet = water.getWater().getColorSheet();
        // The far edge takes more of the air than the near one.
        assertNotEquals(sheet.getCovers()[0], sheet.getCovers()[8], 0.001f);
        float calm = sheet.getCovers()[8];

        Weather weather = new Weather();
        weather.hasData = true;
        // A wind of 18 must move cover 8 by more than 0.01 from its calm value.
        weather.wind.speed.setValue(18f);
        host.getContext().setWeather(weather);
        assertNotEquals(calm, sheet.getCovers()[8], 0.01f);

        // The land part reports the event as handled, and afterwards the water is hidden.
        assertTrue(landscape.getView().landPart.specialEvent("waterSwitchVisible"));
        assertTrue(!water.getWater().isVisible());
    }
}
