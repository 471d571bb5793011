/*
 * Exercises the main fragment's share controller. Each test gets a fresh MainActivity whose GL
 * renderer is driven by hand through a GL10 proxy that does nothing, and waits until the landscape
 * shows. It then shares through the menu's chooser or directly and reads the chooser intent the
 * activity started. runFramesUntilStarted is the shared loop: it advances the main looper, draws a
 * frame and returns the first started activity, so screenshots that need rendered frames can
 * complete. FileProvider's static cache is cleared before each test so file URIs resolve against
 * this test's folders.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.gl.StageRenderer;
import yo.app.R;
import yo.lib.gl.stage.OpenLandscapeTask;
import yo.host.HostApp;

/**
 * Sharing from the main screen's menu: a screenshot goes out with the forecast text and a link,
 * and the host's own text goes out with a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareControllerTest {
    /**
     * Every GL call returns null, so rendering runs with no real GL context.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private MainActivity activity;
    private MainFragment fragment;
    private StageRenderer renderer;

    /** FileProvider keeps the folders of an earlier test's app statically; each test has new ones. */
    public static void forgetFileProviderFolders() throws ReflectiveOperationException {
        // sCache is a private static field reached by reflection; clearing it makes FileProvider
        // read the paths of the current app again.
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Before
    public void setUp() throws Exception {
        forgetFileProviderFolders();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The fragment's own renderer is driven directly, with a 600 by 800 surface and a first
        // frame.
        renderer = fragment.getController().getGlViewHolder().glView.renderer;
        renderer.onSurfaceCreated(gl, new EGLConfig() {
        });
        renderer.onSurfaceChanged(gl, 600, 800);
        renderer.onDrawFrame(gl);
        MainActivityTest.idleUntilModelLoaded(HostApp.getInstance());
        // A null result covers both the landscape showing and the 3 s timeout, so the assert only
        // shows that no activity started meanwhile.
        Intent none = runFramesUntilStarted(() -> fragment.getApp().getGlController().screen.getWaitScreen().isTransparent(), 3000);
        assertEquals(null, none);
    }

    private Intent runFramesUntilStarted(java.util.function.BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Each round advances 20 ms of looper time and draws a frame, and checks for a started
        // activity before the done condition, so a start wins over completion; null means done or
        // timed out.
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) return started;
            if (done != null && done.getAsBoolean()) return null;
            // A short real sleep gives work on other threads time between frames.
            Thread.sleep(10);
        }
        return null;
    }

    @Test
    public void menuSharesAScreenshotWithTheForecastAndALink() throws InterruptedException {
        // A RoboMenuItem with the share id takes the same path as the menu.
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.share_action));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(chooser);
        CharSequence[] items = shadowOf(chooser).getItems();
        // Items are matched by label; on failure the message lists them.
        int screenshot = Arrays.asList(items).indexOf("Screenshot");
        assertTrue(Arrays.toString(items), screenshot >= 0);
        shadowOf(chooser).clickOnItem(screenshot);

        // With no done condition, frames run until the share starts or 5 s pass.
        Intent started = runFramesUntilStarted(null, 5000);
        assertNotNull(started);
        assertEquals(Intent.ACTION_CHOOSER, started.getAction());
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        // The subject ends with ": Oxford", and the text starts with the location name and holds a
        // download link.
        assertTrue(send.getStringExtra(Intent.EXTRA_SUBJECT), send.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(": Oxford"));
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Oxford"));
        assertTrue(text, text.contains("Download") && text.contains("http"));
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content URI of the app's FileProvider.
        assertEquals("yo.free.fileprovider", image.getAuthority());
    }

    /** The default landscape (the sky) is shared from the menu, and again after a share cancelled while it waits. */
    @Test
    public void menuSharesAgainAfterACancelledShare() throws InterruptedException {
        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.share_action));
        // Item 0 is the screenshot entry; choosing it shows a wait dialog while the screenshot is
        // made.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        AlertDialog wait = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(wait.isShowing());
        wait.cancel();
        // After the cancel, 500 ms of frames must start nothing.
        assertEquals(null, runFramesUntilStarted(null, 500));

        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.share_action));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // A chooser that is not the cancelled wait dialog shows the menu works again.
        assertTrue(chooser != wait && chooser.isShowing());
        shadowOf(chooser).clickOnItem(0);
        Intent started = runFramesUntilStarted(null, 5000);
        assertNotNull(started);
        assertEquals("image/jpeg", started.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getType());
    }

    @Test
    public void menuSharesALocalPictureLandscapeAsAFile() throws Exception {
        java.io.File dir = new java.io.File(activity.getFilesDir(), "hill");
        dir.mkdirs();
        // A landscape folder in the files dir: a JSON descriptor, a 64 by 48 photo and a mask,
        // written with desktop ImageIO since the test runs on the JVM.
        java.nio.file.Files.write(new java.io.File(dir, "landscape.ywlj").toPath(),
                "{\"name\":\"Hill\",\"width\":64,\"height\":48,\"horizonLevel\":24}".getBytes("UTF-8"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", new java.io.File(dir, "photo.jpg"));
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_ARGB), "png", new java.io.File(dir, "mask.png"));
        OpenLandscapeTask open = new OpenLandscapeTask(fragment.getApp().getEngine().screen.getLandscapeContainer(), "file://" + dir.getPath());
        open.start();
        // The result is ignored; the loop only gives the task frames until it finishes or 5 s
        // pass.
        runFramesUntilStarted(open::isFinished, 5000);
        assertTrue(String.valueOf(open.getError()), open.isSuccess());

        activity.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(R.id.share_action));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(chooser).getItems();
        // If the label is missing, indexOf gives -1 and the assert below prints the items.
        shadowOf(chooser).clickOnItem(Arrays.asList(items).indexOf("Landscape file"));

        // Read at once, without frames: sharing the file starts the chooser with no rendering.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(Arrays.toString(items), started);
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Hill", send.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The folder's path under the files dir becomes the URI's path.
        assertEquals("content://yo.free.fileprovider/files/hill", file.toString());
    }

    @Test
    public void sharesAScreenshotWithGivenText() throws InterruptedException {
        // shareText skips the menu; subject and text are passed on unchanged and a screenshot is
        // attached.
        fragment.getShareController().shareText("Alarm", "Wake up with the weather");

        Intent started = runFramesUntilStarted(null, 5000);
        assertNotNull(started);
        Intent send = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Alarm", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Wake up with the weather", send.getStringExtra(Intent.EXTRA_TEXT));
        assertNotNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
