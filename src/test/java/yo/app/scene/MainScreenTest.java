package yo.app.scene;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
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
import yo.app.landscape.MessageBubble;
import yo.host.HostApp;
import yo.host.settings.debug.DebugSettings;

/**
 * The main landscape screen from the start: once launched it holds the landscape and the HUD; it
 * shows a message bubble while the sky fades, floats hearts, places the dimmer, opens the
 * inspector folder by scrolling, and a double tap in a debug build switches the FPS overlay.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;
    private MainScreen screen;

    @Before
    public void setUp() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        renderer = MainActivityTest.startGl(activity);
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        screen = fragment.getApp().getGlController().screen;
        runFramesUntil(() -> screen.getWaitScreen().isTransparent(), 3000);
        // a debug build: the double tap and the scroll-opened folder are on
        Config.isDebug = true;
    }

    @After
    public void tearDown() {
        Config.isDebug = false;
        ShadowLooper.idleMainLooper();
    }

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
        DisplayObject dimmer = screen.getChildAt(hudIndex + 1);
        assertEquals(0.5f, dimmer.getAlpha(), 0f);
        assertEquals(800f, ((rs.lib.mp.display.Sprite) dimmer).getWidth(), 0f);
        screen.showDimmerAfterHud(false);
        assertFalse(screen.getChildren().contains(dimmer) && dimmer.isVisible());
    }

    @Test
    public void showsAMessageWhileTheSkyFades() throws InterruptedException {
        screen.showMessage("Hello");
        assertTrue(screen.isTouchActive());
        MessageBubble bubble = null;
        for (DisplayObject child : screen.getChildren()) {
            if (child instanceof MessageBubble) bubble = (MessageBubble) child;
        }
        assertNotNull(bubble);
        assertEquals("Hello", bubble.getTextField().getText());
        // the sky fades out while the bubble shows
        runFramesUntil(() -> screen.getLandscape().getView().getSkyModel().getAlpha() < 0.5f, 3000);
        MessageBubble shown = bubble;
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
        runFramesUntil(() -> hearts.getSpriteCount() > 0, 3000);
        // each heart is at least 20 dpi units wide
        DisplayObject heart = hearts.getChildAt(0);
        float width = ((rs.lib.mp.display.Sprite) heart).getWidth() * heart.getScaleX();
        assertTrue(width >= 20 * renderer.getStage().getUiManager().dpiScale - 0.01f);
    }

    @Test
    public void opensTheInspectorFolderByScrolling() throws InterruptedException {
        assertFalse(screen.getInspectorFolderController().getFolder().isOpen());
        screen.startTransition(0.1f, true);
        assertFalse(screen.getForecastPanelController().getView().isInteractive());
        screen.updateAlphaPhase(0.8f);
        assertEquals(0.7f, screen.getInspectorFolderController().getPhase(), 0.001f);
        // past halfway: the folder animates open
        screen.completeTransition();
        assertTrue(screen.getForecastPanelController().getView().isInteractive());
        runFramesUntil(() -> screen.getInspectorFolderController().getFolder().isOpen(), 3000);
        assertEquals(1f, screen.getInspectorFolderController().getPhase(), 0f);
    }

    @Test
    public void aDoubleTapInADebugBuildSwitchesTheFpsOverlay() {
        boolean before = DebugSettings.isFpsVisible();
        Stage stage = renderer.getStage();
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 400, 300, 0), now + i * 100), now + i * 100);
            stage.handleTouchEvent(new TouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 400, 300, 0), now + i * 100 + 50), now + i * 100 + 50);
        }
        ShadowLooper.idleMainLooper();
        assertEquals(!before, DebugSettings.isFpsVisible());
    }
}
