/*
 * Builds an empty sky-only landscape on the GL stage of a started main activity and checks where
 * the sky ends up after two frames. The landscape is initialised with a LandscapeContext over the
 * activity's renderer, added to the stage, given an 800 by 600 viewport, attached and set playing
 * before frames are drawn. Teardown goes in the reverse order, landscape before context.
 */
package yo.lib.gl.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import app.weather.thunder.LandscapeContext;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.lib.mp.gl.landscape.sky.model.SkyModel;

/**
 * The empty sky-only landscape on the main screen's GL stage: its view lays out the sky over the
 * whole viewport, and the frame ticker drives the context.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyLandscapeTest {
    /**
     * Every GL10 call on this proxy does nothing and returns null, so frames can be drawn without
     * a real GL context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void showsTheSkyOverTheViewport() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StageRenderer renderer = MainActivityTest.startGl(activity);

        LandscapeContext context = new LandscapeContext(renderer);
        SkyLandscape landscape = new SkyLandscape();
        landscape.init(context);
        renderer.getStage().addChild(landscape);
        landscape.setViewport(800, 600);
        landscape.attach();
        landscape.setPlay(true);
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);

        assertTrue(landscape.getView() instanceof SkyLandscapeView);
        assertEquals(SkyLandscape.ID, landscape.info.getId());
        // The view must be the first child of the first child of rootPart, the same object getView
        // returns.
        assertSame(landscape.getView(), landscape.rootPart.children.get(0).children.get(0));
        SkyModel sky = landscape.getView().getSkyModel();
        assertNotNull(landscape.getSkyPart().dob);
        // No land: the sky takes the whole viewport, in sky pixels.
        assertEquals(600f / sky.getPixelScale(), sky.getHeight(), 0.5f);
        assertEquals(800f / sky.getPixelScale(), sky.getWidth(), 0.5f);

        landscape.detach();
        landscape.dispose();
        context.dispose();
    }
}
