/*
 * Starts MainActivity under Robolectric and checks host loading, exit by a double back press, and
 * a second start. The host model loads in the background and posts its callbacks to the main
 * looper, so idleUntilModelLoaded pumps the looper until the load ends. startGl runs the renderer
 * calls on the test thread, making it the GL thread. describeLoad reads the host's load task by
 * reflection to explain a timeout.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Dialog;
import android.view.KeyEvent;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.gl.StageRenderer;
import yo.app.R;
import yo.host.HostApp;
import yo.lib.mp.model.location.LocationInfos;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithTheHostAndTheMainFragment() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Building the activity is enough to create the host app.
        assertNotNull(HostApp.getInstance());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void loadsTheHostModelAndRunsWhatWaitedForIt() throws InterruptedException {
        HostApp host = HostApp.getInstance();
        List<String> order = new ArrayList<>();
        // Both callbacks are queued before any activity exists; the load runs the request callback
        // before the after-work one.
        host.runAfterWork(() -> order.add("afterWork"));
        host.requestLoad(() -> order.add("request"));
        Robolectric.buildActivity(MainActivity.class).setup();
        idleUntilModelLoaded(host);

        assertNotNull(host.getModel());
        assertEquals(List.of("request", "afterWork"), order);
        // a first start has no home yet: Oxford is assigned
        String homeId = host.getModel().getLandscapeModel().getHomeId();
        // A first start has no home, so gn:2640729 is assigned.
        assertEquals("gn:2640729", homeId);
        assertEquals("Oxford", LocationInfos.INSTANCE.get(homeId).getName());
        // a request after the load runs on the next main-thread turn
        host.requestLoad(() -> order.add("late"));
        // A request made after the load is posted, so it runs only when the main looper is idled.
        ShadowLooper.idleMainLooper();
        // Index 2 follows the two earlier entries.
        assertEquals("late", order.get(2));
    }

    @Test
    public void backTwiceLeavesTheMainScreenAndASecondStartLoads() throws InterruptedException {
        // Stored before the first activity is built, so that start reads a launch count of 10.
        yo.host.model.options.PreferenceStore.putLong("launchCount", 10);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        idleUntilModelLoaded(HostApp.getInstance());
        startGl(first.get());
        // Three seconds of main-looper time let delayed start-up work run before back is pressed.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The first back press shows the exit dialog instead of finishing.
        first.get().getOnBackPressedDispatcher().onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertEquals("Tap again to exit", ((TextView) exit.findViewById(R.id.tap_again_to_exit)).getText().toString());
        // A back key-up on the dialog counts as the second tap and finishes the activity.
        exit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(first.get().isFinishing());
        // The first activity is taken through its whole lifecycle, so the second start gets a
        // fresh activity with the same host.
        first.pause().stop().destroy();

        // a second start shows the landscape on its main screen again
        MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
        startGl(second);
        MainFragment fragment = (MainFragment) second.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The landscape host hangs under the app's GL controller screen again.
        assertSame(fragment.getApp().getGlController().screen, fragment.getController().getGlViewHolder().glView.getLandscapeHost().parent);
    }

    /** A GL that does nothing: the test thread draws the frames, so it is the GL thread too. */
    public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    /** Starts the main screen's GL renderer: surface created, 800x600, the first frame drawn. */
    public static StageRenderer startGl(MainActivity activity) {
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = fragment.getController().getGlViewHolder().glView.renderer;
        // Called in the order a GL thread would use: surface created, then sized to 800x600, then
        // one frame drawn.
        renderer.onSurfaceCreated(GL, new EGLConfig() {
        });
        renderer.onSurfaceChanged(GL, 800, 600);
        renderer.onDrawFrame(GL);
        return renderer;
    }

    public static void idleUntilModelLoaded(HostApp host) throws InterruptedException {
        // Up to 3000 rounds of 10 ms, about 30 seconds.
        for (int i = 0; i < 3000 && !host.isModelLoaded(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // On timeout the message lists the load task and the state of each of its children.
        assertTrue("model not loaded: " + describeLoad(host), host.isModelLoaded());
    }

    private static String describeLoad(HostApp host) {
        try {
            // loadTask is private, so it is read by reflection.
            java.lang.reflect.Field f = HostApp.class.getDeclaredField("loadTask");
            f.setAccessible(true);
            rs.lib.mp.task.CompositeTask load = (rs.lib.mp.task.CompositeTask) f.get(host);
            StringBuilder sb = new StringBuilder(String.valueOf(load));
            for (rs.lib.mp.task.Task t : load.getChildren()) {
                // Each child is labelled finished, running or waiting, in that order of checks.
                sb.append(", ").append(t).append(t.isFinished() ? " finished" : t.isStarted() ? " running" : " waiting");
            }
            return sb.toString();
        } catch (ReflectiveOperationException e) {
            // If reflection fails, the exception text still gives the assertion a message.
            return e.toString();
        }
    }
}
