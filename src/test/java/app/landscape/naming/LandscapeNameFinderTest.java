/*
 * Checks the naming of new photo landscapes and the lookup of editor tools. LandscapeNameFinder
 * starts after the saved counter and skips names whose files already exist: with the counter at 7
 * and p8 taken, it returns p9 and counter 9. EditorToolLookupKt.find maps tool keys to EditorTool
 * values and throws on unknown keys.
 */
package app.landscape.naming;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import rs.lib.mp.ContextHolder;
import yo.host.model.options.PreferenceStore;
import yo.skyeraser.core.PhotoLandscapeHelper;

@RunWith(RobolectricTestRunner.class)
public class LandscapeNameFinderTest {

    @Test
    public void findsTheFirstFreeNameAfterTheSavedCounter() throws Exception {
        PreferenceStore.putLong("savedAuthorLandscapeCounter", 7);
        // Directory 1 is where the finder looks for existing files, and the test expects it not to
        // exist yet.
        File dir = new File(new PhotoLandscapeHelper(ContextHolder.getContext()).getDirPath(1));
        assertTrue(dir.mkdirs());
        // Occupying p8 forces the finder past the first candidate after the counter.
        assertTrue(new File(dir, PhotoLandscapeHelper.toFileName("p8")).createNewFile());

        LandscapeNameFinder finder = new LandscapeNameFinder();
        finder.start();
        // The finder works off the main thread, so the test alternates real sleeps with
        // main-looper idling, for up to about 2 seconds.
        for (int i = 0; i < 200 && !finder.isFinished(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(finder.isSuccess());
        assertEquals("p9", finder.getResult());
        assertEquals(9, finder.getCounter());
    }

    @Test
    public void editorToolKeysMapToToolsAndUnknownKeysThrow() {
        assertEquals(EditorTool.HORIZON_LEVEL, EditorToolLookupKt.find("level"));
        // An unknown key throws IllegalStateException instead of returning null.
        assertThrows(IllegalStateException.class, () -> EditorToolLookupKt.find("brush"));
    }
}
