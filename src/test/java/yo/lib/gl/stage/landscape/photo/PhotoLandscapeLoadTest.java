/*
 * Loads a landscape served from a temporary folder and checks what ends up in the info collection
 * and on disk. The test writes a manifest and two small images into a "tower" folder and points
 * the landscape.server.dir system property at the folder's parent. It then builds a load task
 * through the factory for the server's URL of that id. The task is started only after the server's
 * request count is read, and is driven by idling the main looper, drawing frames and sleeping
 * until it finishes or 500 rounds pass.
 */
package yo.lib.gl.stage.landscape.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import app.weather.thunder.LandscapeContext;
import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.gl.stage.landscape.server.LocalLandscapeServer;

/**
 * A remote photo landscape id, loaded through the landscape factory: its manifest comes from the
 * local landscape server (serving a folder), is stored in the landscape's local folder, and the
 * info in the collection gets the manifest, its local path and a renewed file expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoLandscapeLoadTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void loadsTheManifestFromTheServer() throws Exception {
        File landscapeDir = dir.newFolder("tower");
        Files.write(new File(landscapeDir, "landscape.ywlj").toPath(),
                "{\"name\":\"Tower\",\"version\":3,\"width\":1200,\"height\":900,\"horizonLevel\":600}".getBytes(StandardCharsets.UTF_8));
        for (String name : new String[]{"photo.jpg", "mask.png"}) {
            // Each image is 12 by 9 pixels, and its format name comes from the last three
            // characters of the file name, jpg or png.
            javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(12, 9, java.awt.image.BufferedImage.TYPE_INT_RGB),
                    name.substring(name.length() - 3), new File(landscapeDir, name));
        }
        // Set before the activity is built and the server started, so the server can find the
        // tower folder under the temporary root.
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StageRenderer renderer = MainActivityTest.startGl(activity);
        LandscapeContext context = new LandscapeContext(renderer);

        String id = LandscapeServer.getLandscapeUrl("tower");
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(context, id);
        // The count is read before start so the check below counts only this load's requests;
        // start() is called again afterwards just to read the count after the load.
        int requests = LocalLandscapeServer.start().requestCount;
        task.start();
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            // Each round advances the main looper by 100 ms, draws a frame and sleeps 10 ms of
            // real time for work off the main thread, allowing the task at most 500 rounds.
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(MainActivityTest.GL);
            Thread.sleep(10);
        }

        // The task's error becomes the failure message, so a failed load shows why.
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        // Exactly three more requests must reach the server during the load.
        assertEquals(requests + 3, LocalLandscapeServer.start().requestCount);
        LandscapeInfo info = LandscapeInfoCollection.get(id);
        assertEquals("Tower", info.getManifest().getName());
        assertEquals(1200, info.getManifest().getDefaultView().getWidth());
        // The local path must be the server's landscape folder path for the id, and the manifest
        // file must have been stored there.
        assertEquals(LandscapeServer.getLandscapeDirPath("tower"), info.getLocalPath());
        assertTrue(new File(info.getLocalPath(), "landscape.ywlj").exists());
        // The files' expiry must lie in the future once the load has finished.
        assertTrue(info.getFilesExpirationGmt() > System.currentTimeMillis());
        PhotoLandscape landscape = (PhotoLandscape) task.getLandscape();
        assertTrue(landscape.isManifestLoaded());
        assertNotNull(landscape.getView());
        context.dispose();
    }
}
