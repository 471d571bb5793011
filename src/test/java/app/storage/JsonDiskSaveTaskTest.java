/*
 * Checks that JsonDiskSaveTask overwrites an existing JSON file with the new object and leaves
 * none of its ".oldFile" or ".newFile" side files behind. The task runs asynchronously, so the
 * test polls its finished flag while idling the main looper.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class JsonDiskSaveTaskTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void replacesTheFileAndLeavesNoSideFiles() throws Exception {
        File file = new File(dir.getRoot(), "data.json");
        Files.write(file.toPath(), "{\"old\":1}".getBytes(StandardCharsets.UTF_8));

        JsonDiskSaveTask task = new JsonDiskSaveTask(file.getPath(), new JSONObject().put("a", 2));
        task.start();
        // Gives up after 5 s of polling; isSuccess below then reports the failure.
        long until = System.currentTimeMillis() + 5000;
        while (!task.isFinished() && System.currentTimeMillis() < until) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertTrue(task.isSuccess());
        // The bytes are compared whole, so the old content must be fully replaced rather than
        // appended to.
        assertEquals("{\"a\":2}", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        assertFalse(new File(file.getPath() + ".oldFile").exists());
        assertFalse(new File(file.getPath() + ".newFile").exists());
    }
}
