/*
 * Uses the landscape host of the main fragment's GL view, sharing the renderer's stage. It
 * switches between the shared empty sky landscape and other landscapes through setLandscape and
 * closeLandscape. Listeners on onLandscapeSwitch record each switch as a LandscapeChangeEvent. The
 * second test opens a landscape by id with OpenLandscapeTask, driving the looper and frames until
 * the task finishes.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.stage.landscape.SkyLandscape;

/**
 * The main screen's GL view puts a landscape host with the empty sky landscape on its stage; the
 * host switches landscapes, disposes the ones it drops (never the shared empty one) and tells of
 * each switch.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeHostTest {
    /**
     * A GL10 whose every call returns null; it is passed to onDrawFrame.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void switchesLandscapesAndKeepsTheEmptyOne() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView view = fragment.getController().getGlViewHolder().glView;
        StageRenderer renderer = MainActivityTest.startGl(activity);

        LandscapeHost host = view.getLandscapeHost();
        assertNotNull(host);
        assertSame(renderer.getStage(), host.getStage());
        assertEquals(800f, host.getWidth(), 0f);
        // the main screen's controller attached a sky landscape of its own; closing shows the shared empty one
        assertTrue(host.getLandscape() instanceof SkyLandscape);
        // Closing replaces the controller's own sky landscape with the shared empty one.
        host.closeLandscape();
        SkyLandscape empty = host.getEmptyLandscape();
        assertSame(empty, host.getLandscape());
        assertSame(host, empty.parent);

        List<LandscapeChangeEvent> switches = new ArrayList<>();
        // Registered after the first close, so that switch is not counted and the list starts
        // empty.
        host.onLandscapeSwitch.add((EventListener<Event>) e -> switches.add((LandscapeChangeEvent) e));
        SkyLandscape other = new SkyLandscape();
        // Initialised with the host's context before it is set on the host.
        other.init(host.getContext());
        host.setLandscape(other);
        renderer.onDrawFrame(gl);
        assertSame(other, host.getLandscape());
        assertSame(host, other.parent);
        // The dropped empty landscape loses its parent but is not disposed, so it can be shown
        // again.
        assertEquals(null, empty.parent);
        assertFalse(empty.isDisposed());
        assertEquals(1, switches.size());
        assertSame(empty, switches.get(0).oldLandscape);
        assertSame(other, switches.get(0).newLandscape);

        host.closeLandscape();
        assertSame(empty, host.getLandscape());
        // A dropped landscape other than the empty one is disposed.
        assertTrue(other.isDisposed());
        assertEquals(2, switches.size());
        // Setting the same landscape again changes nothing.
        host.setLandscape(empty);
        assertEquals(2, switches.size());
    }

    @Test
    public void opensALandscapeById() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView view = fragment.getController().getGlViewHolder().glView;
        StageRenderer renderer = MainActivityTest.startGl(activity);
        LandscapeHost host = view.getLandscapeHost();

        OpenLandscapeTask task = new OpenLandscapeTask(host, SkyLandscape.ID);
        // Opening as a preview is expected to set previewMode on the host's context.
        task.isPreview = true;
        task.start();
        // Up to 500 rounds of idling the main looper, drawing a frame and sleeping 10 ms.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
        assertTrue(task.isSuccess());
        // a new sky landscape, not the shared empty one, opened as a preview
        assertTrue(host.getLandscape() instanceof SkyLandscape);
        assertFalse(host.getLandscape() == host.getEmptyLandscape());
        assertTrue(host.getContext().previewMode);

        try {
            // The constructor itself must throw for an id containing "#", before any start.
            new OpenLandscapeTask(host, "a#b");
            throw new AssertionError("an id with # was taken");
        } catch (IllegalArgumentException expected) {
            // ids with "#" are refused
        }
    }
}
