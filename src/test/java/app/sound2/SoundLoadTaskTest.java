/*
 * Runs SoundLoadTask end to end against a throwaway local HTTP server that serves a zip of two
 * sound files. The task downloads and unpacks the pack, hands each file to a shared SoundPool, and
 * reports success only after the pool confirms every load. The test pumps the main looper while it
 * waits, then fires the pool's load callbacks through the Robolectric shadow.
 */
package app.sound2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.platform.SoundPoolFactory;
import app.sound.SoundManager;
import rs.lib.mp.sound.SoundController;

@RunWith(RobolectricTestRunner.class)
public class SoundLoadTaskTest {

    @Test
    public void loadsADownloadedSoundPackIntoOnePool() throws Exception {
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (String name : new String[] {"bird.ogg", "bell.ogg"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(new byte[] {1, 2, 3});
                zip.closeEntry();
            }
        }
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // base URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sounds/pack.zip", exchange -> {
            // The body length is known up front, so the response is sent with a fixed content
            // length.
            exchange.sendResponseHeaders(200, zipBytes.size());
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(zipBytes.toByteArray());
            }
        });
        server.start();
        try {
            SoundPool pool = SoundPoolFactory.instance.create(8, 3, 0);
            String localDir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sounds").getPath();
            SoundLoadTask task = new SoundLoadTask(new SoundManager(new SoundController("sounds")), pool,
                    new String[] {"bird.ogg", "bell.ogg"}, "pack.zip", 2,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/sounds", localDir);
            task.start();
            // Waits up to 500 rounds of 10 ms for both names to appear in the task's map, idling
            // the main looper so that posted work can run.
            for (int i = 0; i < 500 && task.getMap().size() < 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertEquals(2, task.getMap().size());
            // Not finished yet: the files are unpacked and handed to the pool, but the pool has
            // not reported them loaded.
            assertFalse(task.isFinished());
            File bird = new File(task.getTargetDir(), "bird.ogg");
            assertTrue(bird.exists());

            // The shadow fires the pool's load-complete listener once per path; only after both
            // report success does the task succeed.
            shadowOf(pool).notifyPathLoaded(bird.getPath(), true);
            shadowOf(pool).notifyPathLoaded(new File(task.getTargetDir(), "bell.ogg").getPath(), true);
            assertTrue(task.isSuccess());
        } finally {
            // Stopping in finally frees the port even when an assert fails.
            server.stop(0);
        }
    }
}
