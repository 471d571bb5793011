/*
 * Opens the ocean landscape on the main screen's landscape host and checks its water, sound, ships
 * and animals. startHost brings up MainActivity, GL and the loaded model; info registers the
 * ocean's LandscapeInfo so its trial counter can be set before opening; open runs an
 * OpenLandscapeTask and then draws a few frames. setWind feeds a Weather with only a wind speed to
 * the context. The tests drive time through the context's ticker and the renderer, and read
 * textures, sound volume and vessel motion.
 */
package app.ocean.water;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.opengles.GL10;

import app.lib.model.weather.core.Weather;
import app.sound.SoundManager;
import app.weather.thunder.LandscapeContext;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.geo.EarthPosition;
import rs.lib.mp.gl.BaseTexture;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.host.HostApp;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapePart;

/**
 * The ocean landscape opened by its id on the main screen's landscape host: locked without the
 * full version, shown during its trial with the sea water at the back of the land and the sea
 * sound getting louder with the wind; in winter the sea freezes. Ships sail with the wind, a touch
 * sounds and sinks one, and now and then an animal leaps.
 */
@RunWith(RobolectricTestRunner.class)
public class OceanLandscapeTest {
    /**
     * The GL proxy returns null for every call, so frames draw without a real context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private LandscapeHost host;

    @Test
    public void showsTheSeaWhenUnlockedWithItsSoundFollowingTheWind() throws Exception {
        startHost();
        String id = oceanId();
        // With no trial days left, the open task still finishes, but the host keeps its empty
        // landscape.
        info(id).setTrialDaysCounter(0);
        run(new OpenLandscapeTask(host, id));
        // locked: the free app without a trial keeps the empty landscape
        assertSame(host.getEmptyLandscape(), host.getLandscape());

        info(id).setTrialDaysCounter(3);
        OceanLandscape ocean = open(id);
        WaterLayer water = ocean.waterLayer;
        // The water layer is the land container's first child, so everything else in the land
        // draws over it.
        assertSame(water, ocean.getLandPart().getContainer().getChildAt(0));
        assertTrue(water.isInitialized());

        LandscapeContext context = host.getContext();
        // A wind of 4 sets the sea sound's volume to 0.1, and −12 raises it to 0.2, so a negative
        // speed still makes it louder.
        setWind(context, 4f);
        assertEquals(0.1f, water.getSoundController().getVolume(), 0.001f);
        setWind(context, -12f);
        assertEquals(0.2f, water.getSoundController().getVolume(), 0.001f);

        // July in the north: liquid sea with foam, sounding; January: the sea turns to silent ice
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        day.set(2026, Calendar.JULY, 15, 12, 0);
        // The same place is set at a summer midday and then a winter midday; one frame after each
        // lets the water swap its texture and its sound.
        context.setTimeAndPlace(day.getTimeInMillis(), new EarthPosition(50.0, 10.0));
        renderer.onDrawFrame(gl);
        assertTrue(hasTexture("water/textures/foam.jpg"));
        assertTrue(water.getSoundController().isPlay());
        day.set(2026, Calendar.JANUARY, 15, 12, 0);
        context.setTimeAndPlace(day.getTimeInMillis(), new EarthPosition(50.0, 10.0));
        renderer.onDrawFrame(gl);
        assertTrue(hasTexture("water/textures/ice.jpg"));
        assertFalse(water.getSoundController().isPlay());
    }

    @Test
    public void fillsTheSeaWithShipsThatFollowTheWindAndSinkOnTouch() throws Exception {
        startHost();
        String id = oceanId();
        info(id).setTrialDaysCounter(3);
        OceanLandscape ocean = open(id);
        OceanLife life = null;
        for (LandscapePart part : ocean.getLandPart().children) {
            if (part instanceof OceanLife) {
                life = (OceanLife) part;
            }
        }
        // Opening the landscape fills the sea with exactly five vessels.
        assertEquals(5, life.getVesselCount());

        // An extra boat is added by hand at depth 100 and screen x 400, so its motion can be
        // traced on its own.
        Boat boat = new Boat(life);
        boat.setWorldZ(100f);
        boat.setScreenX(400f);
        life.getContainer().addChild(boat);
        boat.startWakeAnimation();
        LandscapeContext context = host.getContext();
        setWind(context, 10f);
        // At a wind of 10, the boat's speed equals its rotationScale plus a tenth of its width.
        assertEquals(boat.getRotationScale() + boat.getWidth() * 0.1f, boat.vx, 0.001f);
        long t = 1_000_000L;
        // The first tick only sets the ticker's time base. A further 100 ms then moves the boat by
        // vx × 0.1, so vx is in units per second.
        context.ticker.tick(t);
        float x = boat.getWorldX();
        context.ticker.tick(t += 100);
        assertEquals(x + boat.vx * 0.1f, boat.getWorldX(), 0.01f);

        // a touch down plays the boat's sound, the touch up sinks it: it slows and tips
        boat.dispatchMotion(new MouseEvent(MouseEvent.ACTION_DOWN, boat.getScreenX(), 300f, 0L));
        // Idling lets the sound requested by the touch down load into the sound manager, where it
        // is looked up by path.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        SoundManager sounds = (SoundManager) context.soundManager;
        assertTrue(SoundManager.getSoundsByPath(sounds).containsKey("yolib/duck-08.mp3"));
        boat.dispatchMotion(new MouseEvent(MouseEvent.ACTION_UP, boat.getScreenX(), 300f, 0L));
        // The real sleep and a 300 ms tick give the sinking time to slow the boat below its
        // rotationScale and tip its content.
        Thread.sleep(300);
        context.ticker.tick(t += 300);
        assertTrue(Math.abs(boat.vx) < Math.abs(boat.getRotationScale()));
        assertTrue(boat.content.getRotation() != 0f);

        // half a minute later an animal leaps out of the water
        assertEquals(0, life.getAnimalCount());
        // A tick 30 seconds past the last one makes the first animal leap, raising the count from
        // 0 to 1.
        context.ticker.tick(t + 30_000L);
        assertEquals(1, life.getAnimalCount());
    }

    /**
     * Matches a loaded texture by the end of its name, since the full path prefix is not fixed
     * here.
     */
    private boolean hasTexture(String suffix) {
        for (BaseTexture t : renderer.getRenderController().getTextures()) {
            if (t.getName() != null && t.getName().endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Picks the first premium id ending in .ocean, and throws AssertionError if none exists.
     */
    static String oceanId() {
        for (String id : LandscapeInfo.PREMIUM_IDS) {
            if (id.endsWith(".ocean")) {
                return id;
            }
        }
        throw new AssertionError("no ocean id");
    }

    /** The ocean's info, as the landscape factory registers it. */
    LandscapeInfo info(String id) {
        // Building the load task for the id registers the ocean's info in the collection, which
        // the following get then reads.
        LandscapeLoadTaskFactory.build(host.getContext(), id);
        return LandscapeInfoCollection.get(id);
    }

    static void setWind(LandscapeContext context, float speed) {
        Weather weather = new Weather();
        // hasData is left unset; the context receives only the wind speed.
        weather.wind.speed.setValue(speed);
        context.setWeather(weather);
    }

    OceanLandscape open(String id) throws InterruptedException {
        run(new OpenLandscapeTask(host, id));
        OceanLandscape ocean = (OceanLandscape) host.getLandscape();
        // Five rounds of 50 ms looper time and a frame let the opened ocean build its water and
        // life before the tests inspect them.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
        }
        return ocean;
    }

    LandscapeHost startHost() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = MainActivityTest.startGl(activity);
        host = fragment.getController().getGlViewHolder().glView.getLandscapeHost();
        // Waits for the host model to load, which the ocean's trial and lock checks read.
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        return host;
    }

    void run(Task task) throws InterruptedException {
        task.start();
        // Polls for up to 500 rounds of 50 ms looper time, a frame and 10 ms of sleep. Only
        // finishing is asserted, so a locked open still passes here.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
        assertTrue(task.isFinished());
    }
}
