/*
 * Starts GL for the main activity with a GL10 that does nothing, then hides the landscape host and
 * all stage children. Draw-call and batch counts therefore reflect only the sprites each test
 * adds. The first test reads the renderer's counters after drawing frames. The second sends
 * touches through the GL view's onTouchEvent and records which interactive object's onMotion
 * listener fires.
 */
package yo.lib.gl.stage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.texture.Texture;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.MouseEvent;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;

/**
 * The GL view of the main fragment, with GL calls as no-ops: the renderer draws the stage's tree
 * each frame, and touches reach the display object under the finger.
 */
@RunWith(RobolectricTestRunner.class)
public class GlStageTest {
    /**
     * A GL10 whose every call returns null, so frames can be drawn without a device.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private AppGlSurfaceView view;
    private StageRenderer renderer;
    private Stage stage;

    @Before
    public void setUp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        view = fragment.getController().getGlViewHolder().glView;
        renderer = MainActivityTest.startGl(activity);
        stage = renderer.getStage();
        // Only the objects of each test are drawn: the landscape and the main screen are hidden.
        view.getLandscapeHost().setVisible(false);
        // Hiding happens before any test object is added, so only the objects each test adds are
        // visible.
        for (rs.lib.mp.display.DisplayObject child : stage.getChildren()) {
            child.setVisible(false);
        }
    }

    @Test
    public void drawsTheTreeEachFrameInBatchesPerTexture() {
        assertTrue(view.isSurfaceCreated);
        assertEquals(800f, stage.getWidth(), 0f);
        DisplayContainer layer = new DisplayContainer();
        stage.addChild(layer);
        layer.addChild(new Sprite());
        layer.addChild(new Sprite());
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // Two plain sprites share the white texture: one draw call.
        assertEquals(1, renderer.getDrawCallCount());
        // A batch size of 2 here and 4 later counts all visible sprites drawn, not the longest run
        // of one texture. The later frame has five sprites, one of them hidden, which leaves 4.
        assertEquals(2, renderer.getBatchSize());

        // Direct buffer of 64 bytes.
        Texture texture = new Texture(renderer.getRenderController(), 4, 4, 4, ByteBuffer.allocateDirect(64), 0);
        layer.addChild(new Sprite(new SubTexture(texture)));
        layer.addChild(new Sprite());
        Sprite hidden = new Sprite();
        hidden.setVisible(false);
        layer.addChild(hidden);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // white, texture, white again: three runs; the hidden sprite is skipped.
        assertEquals(3, renderer.getDrawCallCount());
        assertEquals(4, renderer.getBatchSize());
    }

    @Test
    public void touchReachesTheObjectUnderTheFinger() throws Exception {
        Sprite back = new Sprite();
        // Covers the whole 800 x 600 stage, so any touch the button does not consume reaches it.
        back.setSize(800, 600);
        back.setInteractive(true);
        DisplayContainer box = new DisplayContainer();
        box.setPosition(100, 100);
        // With the box at (100, 100) and a scale of 2, the 50 x 50 button covers 100..200 on both
        // stage axes.
        box.setScale(2);
        Sprite button = new Sprite();
        button.setSize(50, 50);
        button.setInteractive(true);
        box.addChild(button);
        stage.addChild(back);
        stage.addChild(box);
        List<Object> hits = new ArrayList<>();
        back.onMotion.add((rs.lib.mp.event.EventListener<MouseEvent>) e -> hits.add(back));
        button.onMotion.add((rs.lib.mp.event.EventListener<MouseEvent>) e -> {
            hits.add(button);
            // Marking the event consumed keeps it from reaching the background. Both touches at
            // (150, 180) therefore record only the button.
            e.consumed = true;
        });

        long now = SystemClock.uptimeMillis();
        // (150, 180) is inside the button, which covers 100..200 on the stage.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 150, 180, 0));
        // (300, 300) is outside it: only the background gets that touch.
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 150, 180, 0));
        view.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 300, 0));
        // Touches may be delivered after onTouchEvent returns, so the test polls for up to 5 s of
        // real time for all three hits.
        long deadline = System.currentTimeMillis() + 5000;
        while (hits.size() < 3 && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals(3, hits.size());
        assertSame(button, hits.get(0));
        assertSame(button, hits.get(1));
        // The order must be button, button, background, matching the down and up inside the button
        // and then the down outside it.
        assertSame(back, hits.get(2));
    }
}
