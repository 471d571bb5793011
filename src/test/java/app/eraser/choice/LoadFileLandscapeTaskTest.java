/*
 * Loads a .yla zip through LoadFileLandscapeTask and checks the decoded bitmaps. One zip holds a
 * 64×48 JPEG photo and a 32×24 PNG mask, and the mask comes out at the photo's size. A second zip
 * has only the mask, and the task must report an error and return no photo. run starts the task
 * and pumps the main looper until it finishes.
 */
package app.eraser.choice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeViewInfo;

/**
 * The editor's photo and mask of a landscape file (a .yla zip): the mask, smaller than the
 * photo, comes out at the photo's size; a zip without a photo fails.
 */
@RunWith(RobolectricTestRunner.class)
public class LoadFileLandscapeTaskTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Test
    public void loadsPhotoAndMaskOfALandscapeFile() throws Exception {
        // The photo and mask entries are written in sequence; closing the stream in
        // try-with-resources completes the zip.
        File zip = dir.newFile("lake.yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("photo.jpg"));
            out.write(image(64, 48, "jpg"));
            out.putNextEntry(new ZipEntry("mask.png"));
            out.write(image(32, 24, "png"));
        }
        LoadFileLandscapeTask task = run(zip);
        // The error is included in the failure message, so a failed load shows its cause.
        assertTrue(String.valueOf(task.getError()), task.isSuccess());
        assertEquals(64, task.getPhotoBitmap().getWidth());
        assertEquals(48, task.getPhotoBitmap().getHeight());
        // The 32-pixel-wide mask is reported 64 wide, the photo's width, so it was scaled up to
        // match.
        assertEquals(64, task.getMaskBitmap().getWidth());

        // This zip omits photo.jpg, which is the case that must fail.
        File empty = dir.newFile("empty.yla");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(empty))) {
            out.putNextEntry(new ZipEntry("mask.png"));
            out.write(image(32, 24, "png"));
        }
        LoadFileLandscapeTask failed = run(empty);
        assertNotNull(failed.getError());
        assertNull(failed.getPhotoBitmap());
    }

    private static LoadFileLandscapeTask run(File file) throws InterruptedException {
        // The landscape id is a file uri of the zip, which is the form the task expects.
        LoadFileLandscapeTask task = new LoadFileLandscapeTask(new LandscapeViewInfo(new LandscapeInfo("file://" + file.getPath())));
        task.start();
        // Polls for up to 300 rounds of 10 ms looper time plus 10 ms of real sleep. It does not
        // assert that the task finished, so a timeout shows up as failed success checks instead.
        for (int i = 0; i < 300 && !task.isFinished(); i++) {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        return task;
    }

    private static byte[] image(int w, int h, String format) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A new BufferedImage is all black; only its size and format matter here.
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), format, bytes);
        return bytes.toByteArray();
    }
}
