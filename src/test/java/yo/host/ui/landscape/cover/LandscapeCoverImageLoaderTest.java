/*
 * Checks that a landscape cover comes from the photo that the local landscape server serves for
 * that landscape. It writes a small JPEG into a temporary server folder, asks the loader for the
 * cover, then pumps the main looper until the coverBitmap event fires. It expects one bitmap,
 * loading to be over, and exactly one more request on the server.
 */
package yo.host.ui.landscape.cover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.event.EventListener;
import yo.host.ui.landscape.view.LandscapeItem;
import yo.lib.gl.stage.landscape.LandscapeServer;
import yo.lib.gl.stage.landscape.server.LocalLandscapeServer;

@RunWith(RobolectricTestRunner.class)
public class LandscapeCoverImageLoaderTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void aServerLandscapesCoverIsItsDownloadedPhoto() throws Exception {
        File landscapeDir = dir.newFolder("harbour");
        // A blank 40x30 RGB image saved as photo.jpg inside the "harbour" folder gives the server
        // a real photo to send.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB),
                "jpg", new File(landscapeDir, "photo.jpg"));
        System.setProperty("landscape.server.dir", dir.getRoot().getPath());
        // The request count is read before loading so the final check can prove that exactly one
        // download happened.
        int requests = LocalLandscapeServer.start().requestCount;

        // A device creates the image loader's provider at start; Robolectric only when it is asked for.
        org.robolectric.Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        LandscapeCoverImageLoader loader = new LandscapeCoverImageLoader();
        List<Bitmap> covers = new ArrayList<>();
        // Every bitmap the loader emits is collected, so a second, duplicate delivery would show
        // up in the size check.
        loader.coverBitmap.add((EventListener<Bitmap>) covers::add);
        loader.loadPhoto(new LandscapeItem("showcase", LandscapeServer.getLandscapeUrl("harbour")));
        // The loading flag is already true straight after the call, before the looper runs
        // anything.
        assertTrue(loader.isLoading.getValue());
        // Polls at most 3000 times with 10 ms sleeps (about 30 s), idling the main looper each
        // round so callbacks posted to it are delivered.
        for (int i = 0; i < 3000 && covers.isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }

        assertEquals(1, covers.size());
        assertNotNull(covers.get(0));
        assertFalse(loader.isLoading.getValue());
        assertEquals(requests + 1, LocalLandscapeServer.start().requestCount);
        // Releases the loader's listeners and resources once the checks are done.
        loader.dispose();
    }
}
