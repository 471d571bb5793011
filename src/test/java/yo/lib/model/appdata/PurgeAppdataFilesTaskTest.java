/*
 * Lays out files under filesDir/appdata and stores a JSON list of records (a path with a date)
 * under LoadAppdataFileEntities.KEY in PreferenceStore. It then runs PurgeAppdataFilesTask and
 * checks where each file ends up. Files of a past-dated record and files with no record end up
 * under appdata in the external files dir, and files of a future-dated record stay in place. The
 * second case checks that a record's path is matched as a whole name.
 */
package yo.lib.model.appdata;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.mp.ContextHolder;
import yo.host.model.options.PreferenceStore;

@RunWith(RobolectricTestRunner.class)
public class PurgeAppdataFilesTaskTest {

    /**
     * Creates any missing parent folders and writes the single character "x", so each file exists
     * and is not empty.
     */
    private static File write(File dir, String path) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write("x");
        }
        return f;
    }

    @Test
    public void expiredAndUnrecordedFilesMoveToStorageAndLiveOnesStay() throws Exception {
        Context context = ContextHolder.getContext();
        File appdata = new File(context.getFilesDir(), "appdata");
        write(appdata, "old/data.bin");
        write(appdata, "stray.txt");
        File live = write(appdata, "live/data.bin");
        PreferenceStore.putString(LoadAppdataFileEntities.KEY, "["
                + "{\"path\":\"old\",\"date\":\"2001-01-01T00:00:00Z\"},"
                + "{\"path\":\"live\",\"date\":\"2999-01-01T00:00:00Z\"}]");

        PurgeAppdataFilesTask task = new PurgeAppdataFilesTask();
        // The finished check comes right after start(), so the test relies on the task completing
        // within start() here.
        task.start();

        assertTrue(task.isFinished());
        File storage = new File(context.getExternalFilesDir(null), "appdata");
        assertTrue(new File(storage, "old/data.bin").isFile());
        assertTrue(new File(storage, "stray.txt").isFile());
        // The source folder and file are both gone, so the files were moved rather than copied.
        assertFalse(new File(appdata, "old").exists());
        assertFalse(new File(appdata, "stray.txt").exists());
        assertTrue(live.isFile());
        assertFalse(new File(storage, "live").exists());
    }

    @Test
    public void aLiveRecordStaysWhenAnExpiredRecordIsAPrefixOfItsName() throws Exception {
        File appdata = new File(ContextHolder.getContext().getFilesDir(), "appdata");
        // "older" begins with "old", so matching paths by prefix against the past-dated "old"
        // record would move this live file.
        File live = write(appdata, "older/data.bin");
        PreferenceStore.putString(LoadAppdataFileEntities.KEY, "["
                + "{\"path\":\"old\",\"date\":\"2001-01-01T00:00:00Z\"},"
                + "{\"path\":\"older\",\"date\":\"2999-01-01T00:00:00Z\"}]");

        PurgeAppdataFilesTask task = new PurgeAppdataFilesTask();
        task.start();

        assertTrue(task.isFinished());
        assertTrue(live.isFile());
    }
}
