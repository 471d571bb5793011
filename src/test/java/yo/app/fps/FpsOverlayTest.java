/*
 * Fills the context holder, turns the debug FPS switch on and builds the main activity, then
 * drives its renderer by hand with a GL10 proxy and a 480 by 800 surface. Every stage child and
 * the landscape host are hidden and one empty Sprite is added, so the frame figures count that
 * sprite alone. After two frames and a main-looper idle, the overlay's text is read.
 */
package yo.app.fps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.ContextHolder;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.settings.debug.DebugSettings;

/**
 * With the debug FPS switch on, the main fragment's overlay shows the renderer's frame figures.
 */
@RunWith(RobolectricTestRunner.class)
public class FpsOverlayTest {

    @Test
    public void showsFrameFiguresWhenSwitchedOn() {
        ContextHolder.setContext(org.robolectric.RuntimeEnvironment.getApplication());
        // The switch is set before the activity is built, so the fragment starts with the overlay
        // enabled.
        DebugSettings.setFpsVisible(true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        StageRenderer renderer = fragment.getController().getGlViewHolder().glView.renderer;
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
        // The surface callbacks are called directly with an empty EGLConfig, since no GL surface
        // thread runs here.
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 480, 800);
        fragment.getController().getGlViewHolder().glView.getLandscapeHost().setVisible(false);
        // Hiding every existing child leaves the sprite added next as the only visible object,
        // hence one draw and one quad.
        for (rs.lib.mp.display.DisplayObject child : renderer.getStage().getChildren()) {
            child.setVisible(false);
        }
        renderer.getStage().addChild(new Sprite());
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        // The text is read only after the main looper has run, so an update the renderer posts to
        // the UI has reached the view.
        ShadowLooper.idleMainLooper();

        TextView text = fragment.requireView().findViewById(R.id.fpsTextView);
        assertEquals(View.VISIBLE, text.getVisibility());
        String shown = text.getText().toString();
        assertTrue(shown, shown.startsWith("FPS: "));
        // The newlines pin the order: the draw count line comes straight before the quad count
        // line.
        assertTrue(shown, shown.contains("Draw count: 1\nQuad count: 1\n"));
        assertTrue(shown, shown.contains("App Texture Manager: "));
    }
}
