/*
 * Opens photo landscapes in the main screen's landscape host under Robolectric, driving the GL
 * renderer by hand with a GL10 whose calls do nothing. open builds the activity, starts GL and
 * stores the renderer, and step needs that renderer, so each test must call open or openLocal
 * before runUntil or runFrames. Each step idles the main looper for 20 ms, draws one frame and
 * sleeps briefly, so downloads, decoding, the parallax sway and transform animations all advance
 * through repeated steps. Landscapes are written as a JSON manifest plus 64x48 images generated by
 * image into a temporary folder.
 */
package yo.lib.gl.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.app.R;
import yo.lib.gl.effects.water.real.WaterLayer;
import yo.lib.gl.stage.AppGlSurfaceView;
import yo.lib.gl.stage.LandscapeHost;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.gl.stage.landscape.ViewTransform;

/**
 * A photo landscape on the landscape server opened in the main screen's landscape host: its
 * manifest, photo, mask, parallax map and water mask are downloaded and decoded, the photo with
 * its land mask is shown, the parallax sways with the ticker and the water layer lies over the
 * land. After a lost GL context the photo is loaded again and fades in over a sky stub. A local
 * one is zoomed, panned and animated within its land.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeViewTest {
    /**
     * Each test gets fresh folders, deleted when it ends, so folder names can repeat across tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A proxy that returns null from every GL10 method, letting the renderer callbacks run without
     * a real GL context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    /**
     * Set by open; step uses it, so it is null until a landscape has been opened.
     */
    private StageRenderer renderer;

    @Test
    public void showsAServerPhotoLandscape() throws Exception {
        File landscapeDir = dir.newFolder("lake");
        Files.write(new File(landscapeDir, "landscape.ywlj").toPath(), ("{\"name\":\"Lake\",\"width\":64,\"height\":48,"
                + "\"horizonLevel\":24,\"parallaxMap\":{\"speedRps\":0.5},\"water\":{\"waveHeight\":0.5}}").getBytes(StandardCharsets.UTF_8));
        // The manifest's 64x48 size and horizon level of 24 match the images generated here.
        image(landscapeDir, "photo.jpg", false, new Color(90, 120, 60));
        image(landscapeDir, "mask.png", true, Color.WHITE);
        image(landscapeDir, "parallax_map.jpg", false, Color.GRAY);
        image(landscapeDir, "water_mask.png", false, Color.WHITE);
        // Set before open. The landscape id "lake" is the folder name under this root.
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());

        PhotoLandscapeView view = open(LandscapeServer.getLandscapeUrl("lake"));
        assertTrue(view.isContentInstalled());
        // The decoded photo keeps the manifest width of 64 pixels.
        assertEquals(64, view.getPhotoTexture().getWidth());
        assertEquals(64, view.getWidth());
        assertTrue(view.isReadyToTransform());
        assertTrue(view.haveParallaxTexture());
        assertTrue(view.getWantSky());
        assertNotNull(view.getMaskBitmap8());
        assertTrue(new File(LandscapeServer.getLandscapeDirPath("lake"), "photo.jpg").isFile());
        boolean water = false;
        // The water layer is found by type among the land container's direct children.
        for (DisplayObject child : view.landPart.getContainer().getChildren()) {
            water |= child instanceof WaterLayer;
        }
        assertTrue("water layer over the land", water);

        // Both parallax components are read before the frames run; after ten steps of 20 ms each,
        // the vector must have moved.
        float swayX = view.getLandParallaxVector().x;
        float swayY = view.getLandParallaxVector().y;
        runFrames(10);
        // The message is the old vector; the comparison is between the old and new vectors
        // formatted as "x,y" strings.
        assertNotEquals(swayX + "," + swayY, swayX + "," + swayY,
                view.getLandParallaxVector().x + "," + view.getLandParallaxVector().y);

        // A new GL context: the photo is loaded again and fades in.
        PhotoSprite oldSprite = view.getPhotoSprite();
        // Calling onSurfaceCreated and onSurfaceChanged again stands for a lost and recreated GL
        // context at 800x600.
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 800, 600);
        // The reload is detected by a new PhotoSprite object, not by a flag.
        runUntil(() -> view.getPhotoSprite() != oldSprite && view.isContentInstalled());
        // Index 3 of the parent's color transform is alpha. It is below 1 while the new photo
        // fades in and reaches exactly 1 when the fade ends.
        float fading = view.getPhotoSprite().getParent().getColorTransform()[3];
        assertTrue("alpha " + fading, fading < 1f);
        runUntil(() -> view.getPhotoSprite().getParent().getColorTransform()[3] == 1f);
        assertEquals(1f, view.getPhotoSprite().getParent().getColorTransform()[3], 0f);
    }

    /** A local photo landscape: zoom stays between the fit and four times it, the pan within the land. */
    @Test
    public void zoomsAndPansWithinTheLand() throws Exception {
        PhotoLandscapeView view = openLocal("hill", "Hill");
        // Fit zoom for a 64-pixel-wide photo in an 800-pixel-wide view: 800 / 64 = 12.5.
        float fit = 800f / 64f;

        // Worked case: zoom 1 is below the fit, so it is raised to 12.5. Zoom 100 is above the
        // cap, so it is lowered to 4 × 12.5 = 50.
        view.setZoom(1f, 400f, 300f);
        assertEquals(fit, view.getTransform().zoom, 0.001f);
        view.setZoom(100f, 400f, 300f);
        assertEquals(4 * fit, view.getTransform().zoom, 0.001f);
        // A huge left shift is clamped at the land's edge; a further shift of -100 leaves the pan
        // unchanged.
        view.shiftPan(-100000f, 0f);
        float leftmost = view.getTransform().getPan().x;
        view.shiftPan(-100f, 0f);
        assertEquals(leftmost, view.getTransform().getPan().x, 0.001f);
        assertTrue(leftmost > -100000f);

        ViewTransform target = new ViewTransform();
        target.zoom = 2 * fit;
        // The animation targets zoom 25, and steps run until it is within 0.001 of that value.
        view.animateTransform(target, 1f);
        runUntil(() -> Math.abs(view.getTransform().zoom - 2 * fit) < 0.001f);
        assertEquals(2 * fit, view.getTransform().zoom, 0.001f);
    }

    /** The land drawn into an offscreen texture gives that texture's GPU memory back on dispose. */
    @Test
    public void aDisposedLandTextureFreesItsGpuMemory() throws Exception {
        PhotoLandscapeView view = openLocal("field", "Field");
        // The baseline is read before the textured object exists. After two frames its offscreen
        // texture adds to the used memory, and disposing it must restore the baseline exactly.
        int gpuMemory = renderer.getRenderController().getUsedGpuMemory();
        DummyTexturedDob land = new DummyTexturedDob(view.landPart);
        view.landPart.getContainer().addChild(land);
        runFrames(2);
        assertTrue(gpuMemory < renderer.getRenderController().getUsedGpuMemory());
        view.landPart.getContainer().removeChild(land);
        land.dispose();
        assertEquals(gpuMemory, renderer.getRenderController().getUsedGpuMemory());
    }

    /** A 64x48 local photo landscape with a green photo and a white mask, opened on the main screen. */
    private PhotoLandscapeView openLocal(String folder, String name) throws Exception {
        File landscapeDir = dir.newFolder(folder);
        Files.write(new File(landscapeDir, "landscape.ywlj").toPath(),
                ("{\"name\":\"" + name + "\",\"width\":64,\"height\":48,\"horizonLevel\":24}").getBytes(StandardCharsets.UTF_8));
        image(landscapeDir, "photo.jpg", false, Color.GREEN);
        image(landscapeDir, "mask.png", true, Color.WHITE);
        return open("file://" + landscapeDir.getPath());
    }

    private PhotoLandscapeView open(String id) throws InterruptedException {
        // setup() drives the activity through its lifecycle, so the fragment in fragment_container
        // already exists.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        AppGlSurfaceView glView = fragment.getController().getGlViewHolder().glView;
        // Starts GL and keeps the renderer that step draws with.
        renderer = MainActivityTest.startGl(activity);
        LandscapeHost host = glView.getLandscapeHost();

        OpenLandscapeTask open = new OpenLandscapeTask(host, id);
        open.start();
        runUntil(open::isFinished);
        // The task error becomes the assertion message. The cast assumes the opened landscape is a
        // photo landscape.
        assertTrue(String.valueOf(open.getError()), open.isSuccess());
        return (PhotoLandscapeView) ((PhotoLandscape) host.getLandscape()).getView();
    }

    /**
     * Stops after 600 steps, about 12 s of looper time, even if done never holds. It does not fail
     * by itself; callers assert afterwards.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            step();
        }
    }

    private void runFrames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /**
     * Runs main-looper tasks due within the next 20 ms, draws one frame, then sleeps 5 ms so other
     * threads get time to run.
     */
    private void step() throws InterruptedException {
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        renderer.onDrawFrame(gl);
        Thread.sleep(5);
    }

    /** A 64x48 image; with landAlpha, the upper half is clear (sky) and the lower opaque (land). */
    public static void image(File dir, String name, boolean landAlpha, Color color) throws Exception {
        // ARGB only when landAlpha is set; otherwise the image has no alpha channel.
        BufferedImage image = new BufferedImage(64, 48, landAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                // Rows 0 to 23 are transparent sky and rows 24 to 47 opaque land, so the mask's
                // edge sits at the manifest's horizon level of 24.
                int alpha = landAlpha && y < 24 ? 0 : 255;
                // The color's own alpha is masked off and the computed alpha is shifted into the
                // top byte; RGB images drop it.
                image.setRGB(x, y, (alpha << 24) | (color.getRGB() & 0xFFFFFF));
            }
        }
        // The image format follows the file extension: PNG keeps the alpha and JPEG is used
        // otherwise.
        ImageIO.write(image, name.endsWith(".png") ? "png" : "jpg", new File(dir, name));
    }
}
