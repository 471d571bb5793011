/*
 * Opens the summer landscape on the main screen once the location model has loaded. A FlagPart is
 * then attached the way a landscape attaches its parts, and the test checks the flag texture
 * fetched from the app-data server. Changing the home location to another country must replace the
 * flag object. Pointing the server at an address that can't answer must leave the part attached
 * with no flag. Every wait goes through waitFor, which advances the looper and draws frames on the
 * shared renderer set in setUp.
 */
package yo.lib.gl.effects.flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.gl.effect.Flag;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostApp;
import yo.host.LandscapeTimeAndPlaceTest;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;
import yo.lib.mp.model.location.LocationModel;

/**
 * The country flag on a pole, on the summer landscape opened on the main screen over the home
 * (Oxford): it shows the flag that the app-data server has for the location's country and changes
 * it when the selected location moves to another country.
 */
@RunWith(RobolectricTestRunner.class)
public class FlagPartTest {
    /**
     * A GL10 whose every call returns null; frames are drawn through it with no real GL context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private Landscape landscape;
    private FlagPart part;

    @Before
    public void setUp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = MainActivityTest.startGl(activity);
        // The model must be loaded before the landscape opens, since the flag depends on the
        // selected location.
        MainActivityTest.idleUntilModelLoaded(HostApp.geti());
        LandscapeHost host = fragment.getController().getGlViewHolder().glView.getLandscapeHost();
        OpenLandscapeTask task = new OpenLandscapeTask(host, LandscapeLoadTaskFactory.SUMMER_ID);
        task.start();
        assertTrue(waitFor(task::isFinished));
        assertTrue(task.isSuccess());
        landscape = host.getLandscape();
        // One frame drawn so the opened landscape is rendered before the part is added.
        renderer.onDrawFrame(gl);

        // Each test gets a new part with the same position values; the part is not attached until
        // addPart runs.
        part = new FlagPart("flag", 500f);
        part.vectorX = 700f;
        part.vectorY = 560f;
        part.vectorTopY = 400f;
    }

    @After
    public void tearDown() {
        // Clears the server override set by the unreachable-server test, so later tests use the
        // default server.
        System.clearProperty("appdata.server.url");
    }

    /** Puts the part on the land the way a landscape does with its parts: preloaded, then attached. */
    private void addPart() throws InterruptedException {
        // The part is wrapped in a new LandscapePart and initialised. Its composite preload runs
        // to the end before the wrapper is added to the land, so the flag texture is loaded by the
        // time the part is attached.
        LandscapePart parts = new LandscapePart(landscape, null);
        parts.add(part);
        parts.init();
        Task preload = parts.requestCompositePreloadTask();
        preload.start();
        assertTrue(waitFor(preload::isFinished));
        landscape.getView().landPart.add(parts);
    }

    @Test
    public void showsTheLocationsCountryFlagAndChangesItWithTheCountry() throws Exception {
        addPart();
        Flag flag = part.getFlag();
        assertNotNull(flag);
        assertTrue(flag.getTexture().getName(), flag.getTexture().getName().endsWith("appdata/flag/256/gb.png"));
        // at the top of its pole, as wide as the server's 256x128 flag is for its height
        assertEquals(part.getTopY() - part.getBottomY(), flag.getY(), 0.01f);
        // A 256 x 128 image scaled to its height gives width = 2 x height. A 1-unit tolerance
        // allows for rounding.
        assertEquals(2 * flag.getHeight(), flag.getWidth(), 1f);

        LocationModel model = HostApp.geti().getModel().getLandscapeModel();
        // The old home id is saved so the finally block can restore it even when an assertion
        // fails.
        String oldHome = model.getHomeId();
        LocationInfo sydney = LandscapeTimeAndPlaceTest.sydney();
        try {
            model.addLocation(sydney);
            model.setHomeId(sydney.getServerId());
            // Waits for a new, non-null flag object; a flag that is merely reloaded in place would
            // not end the wait.
            assertTrue(waitFor(() -> part.getFlag() != null && part.getFlag() != flag));
            assertTrue(part.getFlag().getTexture().getName().endsWith("appdata/flag/256/au.png"));
            // The same landscape is still in place, so only the flag changed, not the whole
            // landscape.
            assertSame(landscape, landscape.getView().landPart.landscape);
        } finally {
            model.setHomeId(oldHome);
            model.removeLocationId(sydney.getServerId());
            // The location is also removed from the shared LocationInfos registry, not only from
            // the model, so no later test sees it.
            LocationInfos.INSTANCE.remove(sydney);
        }
    }

    @Test
    public void aFlagTheServerCantGiveLeavesThePoleEmptyAndTheLandscapeLoaded() throws Exception {
        // Set before addPart, so the preload's fetch of the flag goes to a server that can't
        // answer.
        System.setProperty("appdata.server.url", "http://127.0.0.1:1");
        addPart();
        // The part is still attached, even with nothing to show.
        assertTrue(part.isAttached);
        assertNull(part.getFlag());
        assertEquals(0, part.getContainer().getChildren().size());
    }

    /**
     * Up to 500 rounds of a 50 ms looper advance, one frame and a 5 ms sleep. The condition is
     * checked once more at the end, so the caller can assert on the result.
     */
    private boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
            Thread.sleep(5);
        }
        return done.getAsBoolean();
    }
}
