/*
 * Waits until the main screen's model has loaded, then points the selected location at an ocean
 * landscape from the premium ids. It then polls until the host shows an OceanLandscape. The trial
 * counter and the location's landscape id are restored in a finally block. The test also waits for
 * the host to fall back to the empty landscape, so later tests find it in its starting state.
 * waitFor advances the looper and draws frames on the renderer kept in a field.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import app.ocean.water.OceanLandscape;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.SkyLandscape;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

/** The main screen opens the selected location's landscape, and again when the location's landscape changes. */
@RunWith(RobolectricTestRunner.class)
public class SelectedLandscapeTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    /**
     * Set in the test before waitFor is used, since waitFor draws frames with it.
     */
    private StageRenderer renderer;

    @Test
    public void theMainScreenShowsTheSelectedLocationsLandscape() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView view = fragment.getController().getGlViewHolder().glView;
        renderer = MainActivityTest.startGl(activity);
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        LandscapeHost host = view.getLandscapeHost();
        assertTrue(host.getLandscape() instanceof SkyLandscape);

        String oceanId = null;
        // Keeps the last premium id ending in ".ocean"; it stays null if there is none.
        for (String id : LandscapeInfo.PREMIUM_IDS) {
            if (id.endsWith(".ocean")) oceanId = id;
        }
        // A load task is built for the id and its result discarded; this happens before the id's
        // info is read from the collection.
        LandscapeLoadTaskFactory.build(host.getContext(), oceanId);
        LandscapeInfo ocean = LandscapeInfoCollection.get(oceanId);
        // The trial counter and the location's landscape id are saved first, so the finally block
        // can restore both.
        int oldTrial = ocean.getTrialDaysCounter();
        LocationInfo home = LocationInfos.get(HostApp.getInstance().getModel().getLandscapeModel().getSelectedId());
        String oldLandscape = home.getLandscapeId();
        try {
            ocean.setTrialDaysCounter(3);
            home.setLandscapeId(oceanId);
            // Applying the changed location is what the main screen reacts to by opening the new
            // landscape.
            home.apply();
            assertTrue(waitFor(() -> host.getLandscape() instanceof OceanLandscape));
        } finally {
            ocean.setTrialDaysCounter(oldTrial);
            home.setLandscapeId(oldLandscape);
            home.apply();
            // back to the location's sky, so the next test finds the host as it was
            assertTrue(waitFor(() -> host.getLandscape() == host.getEmptyLandscape()));
        }
    }

    /**
     * Up to 500 rounds of a 50 ms looper advance, one frame and a 10 ms sleep. The final check is
     * returned for the caller to assert.
     */
    private boolean waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
