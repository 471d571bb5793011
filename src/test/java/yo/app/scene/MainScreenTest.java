/*
 * Each test begins with setUp launching the main activity, starting GL through
 * MainActivityTest.startGl, waiting for the host model and running frames until the wait screen is
 * transparent, so the screen is fully showing. Frames are driven by hand with a GL10 proxy whose
 * calls return null; runFramesUntil alternates main-looper idling and onDrawFrame until a
 * condition holds or a deadline passes. Touches arrive two ways: as MotionEvents to the GL view,
 * with the test waiting on queueEvent for the GL thread, or straight into the stage's
 * handleTouchEvent for the double tap. tearDown clears Config.isDebug and idles the looper.
 */
package yo.app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.khronos.opengles.GL10;

import app.gfx.TouchEvent;
import rs.lib.mp.Config;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.display.Stage;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.FloatingSprites;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.app.landscape.InspectorFolderController;
import yo.app.landscape.MessageBubble;
import yo.host.HostApp;
import yo.host.settings.debug.DebugSettings;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapeView;

/**
 * The main landscape screen from the start: once launched it holds the landscape and the HUD; it
 * shows a message bubble while the sky fades, floats hearts, places the dimmer, opens and closes
 * the inspector folder by a vertical drag, zooms the landscape by a pinch and pans it by a sideways
 * drag, and a double tap in a debug build switches the FPS overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private MainScreen screen;
    private AppGlSurfaceView glView;
    /**
     * Shared by every touch call: set on ACTION_DOWN and reused for the moves and ups that follow,
     * so each gesture must begin with a DOWN.
     */
    private static long downTime;

    @Before
    public void setUp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = MainActivityTest.startGl(activity);
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        screen = fragment.getApp().getGlController().screen;
        glView = fragment.getController().getGlViewHolder().glView;
        // Up to 3 seconds of frames for the wait screen to fade out; setUp fails if it does not.
        runFramesUntil(() -> screen.getWaitScreen().isTransparent(), 3000);
    }

    @After
    public void tearDown() {
        Config.isDebug = false;
        ShadowLooper.idleMainLooper();
    }

    /**
     * Each pass idles the main looper, draws one frame and sleeps 10 ms. The loop is bounded by
     * wall-clock time instead of a pass count, and the test fails if the condition is still false
     * when time runs out.
     */
    private void runFramesUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void holdsTheLandscapeAndTheHud() throws InterruptedException {
        assertSame(renderer.getStage(), screen.getStage());
        assertSame(screen, screen.getLandscapeComponents().getLandscapeHost().parent);
        assertSame(screen, screen.getHud().parent);
        assertEquals(800f, screen.getHud().getWidth(), 0f);

        screen.setVisualState(1);
        assertFalse(screen.getLiveButtonController().getView().isVisible());
        screen.setVisualState(0);
        assertTrue(screen.getLiveButtonController().getView().isVisible());

        // the dimmer goes just above the HUD, covering the screen
        screen.showDimmerAfterHud(true);
        renderer.onDrawFrame(gl);
        int hudIndex = screen.getChildren().indexOf(screen.getHud());
        // The dimmer is found as the child right after the HUD, after one frame has been drawn.
        DisplayObject dimmer = screen.getChildAt(hudIndex + 1);
        assertEquals(0.5f, dimmer.getAlpha(), 0f);
        assertEquals(800f, ((rs.lib.mp.display.Sprite) dimmer).getWidth(), 0f);
        screen.showDimmerAfterHud(false);
        // Hiding may remove the dimmer or just make it invisible; the assertion accepts either.
        assertFalse(screen.getChildren().contains(dimmer) && dimmer.isVisible());
    }

    @Test
    public void showsAMessageWhileTheSkyFades() throws InterruptedException {
        screen.showMessage("Hello");
        // Touch stays active while the bubble shows and is off again once the bubble has gone.
        assertTrue(screen.isTouchActive());
        MessageBubble bubble = null;
        // If several bubbles are children, the last one is taken.
        for (DisplayObject child : screen.getChildren()) {
            if (child instanceof MessageBubble) bubble = (MessageBubble) child;
        }
        assertNotNull(bubble);
        assertEquals("Hello", bubble.getTextField().getText());
        // the sky fades out while the bubble shows
        runFramesUntil(() -> screen.getLandscape().getView().getSkyModel().getAlpha() < 0.5f, 3000);
        MessageBubble shown = bubble;
        // The bubble has up to 6 seconds to leave its parent, after the sky has dropped below half
        // alpha.
        runFramesUntil(() -> shown.parent == null, 6000);
        assertFalse(screen.isTouchActive());
        // ... and back in once it fades out
        assertTrue(screen.getLandscape().getView().getSkyModel().getAlphaAnimator().getTarget() == 1f);
    }

    @Test
    public void floatsHearts() throws InterruptedException {
        FloatingSprites hearts = screen.createHeartSprite();
        assertEquals("Heart", hearts.getSpriteName());
        screen.addChild(hearts);
        // Hearts appear over frames, so frames run until at least one exists.
        runFramesUntil(() -> hearts.getSpriteCount() > 0, 3000);
        // each heart is at least 20 dpi units wide
        DisplayObject heart = hearts.getChildAt(0);
        // The drawn width is the sprite width times scaleX, compared with 20 × dpiScale; the 0.01
        // margin absorbs float error.
        float width = ((rs.lib.mp.display.Sprite) heart).getWidth() * heart.getScaleX();
        assertTrue(width >= 20 * renderer.getStage().getUiManager().dpiScale - 0.01f);
    }

    private void touch(int action, float... xy) throws InterruptedException {
        touch(glView, action, xy);
    }

    /** A touch of the GL view as the user's fingers give it (x, y of each), and the GL thread done with it. */
    public static void touch(AppGlSurfaceView glView, int action, float... xy) throws InterruptedException {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pointers[i] = new MotionEvent.PointerProperties();
            pointers[i].id = i;
            pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        if (action == MotionEvent.ACTION_DOWN) downTime = SystemClock.uptimeMillis();
        // The event has no meta or button state, precision 1 on both axes, device 0, no edge
        // flags, and a touchscreen source.
        glView.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, n, pointers, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0));
        CountDownLatch handled = new CountDownLatch(1);
        glView.queueEvent(handled::countDown);
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }

    /**
     * Down, four evenly spaced moves, then up: from y 500 to 250 the moves are at 437.5, 375,
     * 312.5 and 250.
     */
    private void drag(float x, float y, float toX, float toY) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        for (int i = 1; i <= 4; i++) {
            touch(MotionEvent.ACTION_MOVE, x + (toX - x) * i / 4, y + (toY - y) * i / 4);
        }
        touch(MotionEvent.ACTION_UP, toX, toY);
    }

    @Test
    public void aVerticalDragOpensAndClosesTheInspectorFolder() throws InterruptedException {
        InspectorFolderController inspector = screen.getInspectorFolderController();
        assertFalse(inspector.getFolder().isOpen());
        // A drag of 250 upward opens the folder, which then animates open over frames.
        drag(400, 500, 400, 250);
        runFramesUntil(() -> inspector.getFolder().isOpen(), 3000);
        assertTrue(screen.getForecastPanelController().getView().isInteractive());
        // a short drag down, past halfway: the folder animates closed
        drag(400, 200, 400, 350);
        runFramesUntil(() -> !inspector.getFolder().isOpen() && !inspector.isPhaseActive(), 3000);
        // Once closed and no longer animating, the folder's phase is exactly 0.
        assertEquals(0f, inspector.getPhase(), 0f);
    }

    @Test
    public void aPinchZoomsAndASidewaysDragPansTheLandscape() throws InterruptedException {
        OpenLandscapeTask open = new OpenLandscapeTask(screen.getLandscapeContainer(), LandscapeLoadTaskFactory.SUMMER_ID);
        open.start();
        // The summer landscape must be open before its view's zoom can be read.
        runFramesUntil(open::isFinished, 5000);
        LandscapeView view = screen.getLandscape().getView();
        float defaultZoom = view.defaultTransform.zoom;

        touch(MotionEvent.ACTION_DOWN, 350, 300);
        // The second finger's index, 1, is shifted into the action's pointer-index bits. The
        // fingers start 100 apart and end 600 apart, six times the spread, while the test requires
        // only more than 1.5 times the default zoom.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 350, 300, 450, 300);
        touch(MotionEvent.ACTION_MOVE, 250, 300, 550, 300);
        touch(MotionEvent.ACTION_MOVE, 100, 300, 700, 300);
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 300, 700, 300);
        // The last finger lifts on its own, so the final event carries a single pointer.
        touch(MotionEvent.ACTION_UP, 100, 300);
        assertTrue(view.getZoom() + " from " + defaultZoom, view.getZoom() > defaultZoom * 1.5f);

        float panX = view.getTransform().getPan().x;
        drag(300, 300, 450, 310);
        // The drag moves 150 right and 10 down; pan x must follow the 150 within 1 unit, and the
        // small vertical part must not start the inspector folder.
        assertEquals(panX + 150, view.getTransform().getPan().x, 1f);
        assertFalse(screen.getInspectorFolderController().isPhaseActive());
    }

    @Test
    public void aDoubleTapInADebugBuildSwitchesTheFpsOverlay() {
        // The double tap switches the overlay only in a debug build; tearDown clears the flag.
        Config.isDebug = true;
        boolean before = DebugSettings.isFpsVisible();
        Stage stage = renderer.getStage();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            // Two taps 100 ms apart, each lasting 50 ms. The MotionEvents all carry now, so the
            // timing the stage sees comes from the times passed explicitly.
            stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0), now + i * 100), now + i * 100);
            stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 300, 0), now + i * 100 + 50), now + i * 100 + 50);
        }
        ShadowLooper.idleMainLooper();
        // The check is against the value before the taps, so it holds whatever the overlay's
        // starting state; the idle lets any posted switch take effect.
        assertEquals(!before, DebugSettings.isFpsVisible());
    }
}
