/*
 * Starts the main activity and its GL through MainActivityTest.startGl, then checks the UI atlas
 * held by UiAssets, the theme and scale of the stage's UI manager, and the skin a fresh button
 * gets after one frame. Frames are drawn with a GL10 proxy, so no real GL context is needed.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import app.Constants;
import rs.lib.mp.DpiScale;
import rs.lib.mp.display.Stage;
import rs.lib.mp.display.TextureAtlas;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.ui.control.ButtonControl;
import rs.lib.mp.ui.control.TextureSkin;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.lib.gl.ui.UiAssets;
import yo.lib.gl.ui.app.SimpleTheme;

/**
 * Once the main screen's GL surface exists, the UI atlas of the screen's density loads and the
 * GL UI theme is set; a button reaching the stage gets the theme's round-rect skin, coloured by
 * the UI scheme.
 */
@RunWith(RobolectricTestRunner.class)
public class GlUiTest {
    /**
     * Every GL10 call goes to a handler that returns null, so drawing calls do nothing.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    @Test
    public void loadsTheDensityAtlasAndSetsTheTheme() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StageRenderer renderer = MainActivityTest.startGl(activity);
        Stage stage = renderer.getStage();

        TextureAtlas atlas = UiAssets.get().getUiAtlas();
        assertNotNull(atlas);
        // the atlas of the screen's bucket: 512 pixels times the bucket's scale
        int edge = (int) (512 * DpiScale.scale(Constants.dpiId));
        assertEquals(edge, atlas.getBaseTexture().getWidth());
        // The "round-rect" region is 32 pixels wide in the 512 atlas and scales with it: 64 when
        // the edge is 1024, with 0.01 allowed for float rounding.
        assertEquals(32 * edge / 512f, atlas.getRegion("round-rect").getWidth(), 0.01f);

        assertTrue(stage.getUiManager().getTheme() instanceof SimpleTheme);
        SimpleTheme theme = (SimpleTheme) stage.getUiManager().getTheme();
        assertEquals("sans-serif", theme.getMediumFontStyle().family);
        float scale = stage.getUiManager().scale;
        // The medium font is 18 scaled and rounded: at scale 1.5 that is 27.
        assertEquals(Math.round(18 * scale), theme.getMediumFontStyle().size);

        ButtonControl button = new ButtonControl();
        stage.addChild(button);
        // The button gets its skin and font only after a frame has been drawn with it on the
        // stage.
        renderer.onDrawFrame(gl);
        TextureSkin skin = button.getDefaultSkin();
        assertNotNull(skin);
        // the theme's skin, in the colours of the UI scheme (day or night)
        assertEquals(0.4f, skin.shadowAlpha, 0f);
        assertEquals(stage.getUiManager().getProperty("color"), skin.color);
        assertEquals(stage.getUiManager().getProperty("alpha"), skin.alpha);
        // the medium font replaces the small one; the button is at least 42 units big
        assertEquals(theme.getMediumFontStyle(), button.getFontStyle());
        // The minimum size scales too: 42 × 1.5 = 63 at scale 1.5, for both the button and its
        // skin image.
        assertEquals(42 * scale, button.getWidth(), 0.01f);
        assertEquals(42 * scale, skin.getSkin().getWidth(), 0.01f);
    }
}
