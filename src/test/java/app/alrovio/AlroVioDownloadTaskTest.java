/*
 * Robolectric tests for AlroVioDownloadTask against the local landscape server, which serves files
 * from the folder named in the landscape.server.dir property. The first test builds a library zip
 * by hand and runs the task to success. It checks that one server request was made, that the .bin
 * file is kept locally, and that the parsed symbols carry the values written. It then runs a
 * second task on the same folder and checks that the request count stays the same. The second test
 * serves an empty folder and expects an error the user may retry. Tasks only make progress while
 * run pumps the main looper and the renderer.
 */
package app.alrovio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.mp.display.AlroVio;
import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.gl.StageRenderer;
import rs.lib.mp.task.Task;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.gl.stage.landscape.server.LocalLandscapeServer;

/**
 * A sprite-tree library zip downloaded from the local landscape server, unpacked and parsed for
 * the main screen's renderer; a later load finds the files and asks the server nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AlroVioDownloadTaskTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * A GL10 proxy whose every method returns null; run passes it to onDrawFrame.
     */
    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);
    private StageRenderer renderer;

    @Test
    public void downloadsAndBuildsSymbols() throws Exception {
        File serverDir = dir.newFolder("server");
        // The zip goes where the task looks for library "fish" number 3, and the 7 written into
        // its data equals the task's last argument.
        writeZip(new File(serverDir, "sprites/fish_3.zip"), "fish_3", 7);
        System.setProperty("landscape.server.dir", serverDir.getPath());
        startRenderer();
        File localDir = dir.newFolder("local");
        String serverDirUrl = LandscapeServer.getLandscapeUrl("sprites");
        // The request count before the task is the baseline: the first run must add exactly one
        // request and the second none.
        int requests = LocalLandscapeServer.start().requestCount;

        AlroVioDownloadTask task = new AlroVioDownloadTask("fish", 3, renderer, localDir, serverDirUrl, 7);
        run(task);

        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        // Exactly one request, so the zip was fetched once.
        assertEquals(requests + 1, LocalLandscapeServer.start().requestCount);
        // The .bin entry is kept unpacked in the local folder, which is what lets the second task
        // skip the server.
        assertTrue(new File(localDir, "fish_3.bin").isFile());
        AlroVio library = task.alroVio;
        DisplayContainer fish = (DisplayContainer) library.require("Fish");
        Sprite fin = (Sprite) library.findChild(fish, "fin_mc");
        // 12 is the x written for fin_mc, and 4 is the width written for the "fin" region.
        assertEquals(12f, fin.getX(), 0f);
        assertEquals(4f, fin.getSubTexture().getWidth(), 0f);
        // A symbol name the library does not hold builds to null.
        assertNull(library.buildDob("Whale"));

        AlroVioDownloadTask again = new AlroVioDownloadTask("fish", 3, renderer, localDir, serverDirUrl, 7);
        run(again);
        assertTrue(again.isSuccess());
        assertNotNull(again.alroVio.require("Fish"));
        // Still one request, so the second load was served from the local files alone.
        assertEquals(requests + 1, LocalLandscapeServer.start().requestCount);
    }

    @Test
    public void aMissingZipFailsAndMayBeRetried() throws Exception {
        System.setProperty("landscape.server.dir", dir.newFolder("empty").getPath());
        startRenderer();
        AlroVioDownloadTask task = new AlroVioDownloadTask("fish", 3, renderer, dir.newFolder("local"),
                LandscapeServer.getLandscapeUrl("sprites"), 7);
        run(task);
        assertNotNull(task.getError());
        assertNull(task.alroVio);
        // A missing zip counts as an error the user may retry.
        assertTrue(task.isUserCanRetryAfterError());
    }

    private void startRenderer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        renderer = MainActivityTest.startGl(activity);
    }

    private void run(Task task) throws InterruptedException {
        task.start();
        // Pumps at most 500 rounds, each with 50 ms of main-looper time, one drawn frame and a 10
        // ms sleep. A task that never finishes simply leaves the loop, and the caller's assertions
        // report it.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            renderer.onDrawFrame(gl);
            Thread.sleep(10);
        }
    }

    /**
     * Writes a zip holding name.bin and name.png. The .bin starts with AlroVio.MAGIC and the
     * version, then a count of 1 and the region "fin" with the floats 0, 0, 4, 4. Next come a
     * count of 1 and the symbol "Fish", whose container node "body" has one image child, "fin_mc",
     * at x 12 that uses region "fin".
     */
    private static void writeZip(File zipFile, String name, int version) throws Exception {
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bin);
        out.writeInt(AlroVio.MAGIC);
        out.writeInt(version);
        out.writeInt(1);
        out.writeUTF("fin");
        for (float f : new float[]{0, 0, 4, 4}) {
            out.writeFloat(f);
        }
        out.writeInt(1);
        out.writeUTF("Fish");
        writeNode(out, AlroVio.KIND_CONTAINER, "body", 0f);
        out.writeInt(1);
        writeNode(out, AlroVio.KIND_IMAGE, "fin_mc", 12f);
        out.writeUTF("fin");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4 by 4 PNG, the same size as the "fin" region written above.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_ARGB), "png", png);

        zipFile.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            zip.putNextEntry(new ZipEntry(name + ".bin"));
            zip.write(bin.toByteArray());
            zip.putNextEntry(new ZipEntry(name + ".png"));
            zip.write(png.toByteArray());
        }
    }

    /**
     * Writes a node as its kind byte and its name, then eight floats: x first, followed by 0, 1,
     * 1, 0, 1, 0, 0.
     */
    private static void writeNode(DataOutputStream out, int kind, String name, float x) throws Exception {
        out.writeByte(kind);
        out.writeUTF(name);
        for (float f : new float[]{x, 0, 1, 1, 0, 1, 0, 0}) {
            out.writeFloat(f);
        }
    }
}
