/*
 * Drives SkyEraserActivity under Robolectric through its fragment steps, as the organizer would.
 * openEditor writes a 64×48 JPEG into the cache directory, launches the activity with that file's
 * uri as data, and waits until the choice step is showing. step reads whichever fragment currently
 * fills the eraser container, and waitFor keeps idling the main looper until a step or condition
 * appears. Each test then clicks through the steps and checks the PhotoData held by the activity's
 * controller, the landscape manifest, the result intent and the saved zip file.
 */
package app.eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import java.util.function.BooleanSupplier;

import app.eraser.choice.EditorPreviewFragment;
import app.eraser.choice.EraserChoiceFragment;
import app.eraser.choice.HorizonLevelFragment;
import app.eraser.choice.SkyEraserPreviewFragment;
import app.landscape.naming.EditorTool;
import app.sky.server.LocalSkyMaskServer;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeManifest;
import yo.lib.gl.stage.landscape.LandscapeViewManifest;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoLandscapeHelper;

/**
 * The sky eraser opened on a photo (blue sky over green land) the way the organizer opens it:
 * the sky cut automatically on the detection server (and the saved landscape opened again), the
 * sky skipped, and the sky cut by hand through the preview and the horizon level to the saved
 * landscape file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest {

    @Test
    public void automaticChoiceCutsTheSkyOnTheDetectionServer() throws Exception {
        SkyEraserActivity activity = openEditor();
        // The count is read before the click, so the check after the step change measures only the
        // request made by this click, however many earlier tests have used the server.
        int detections = LocalSkyMaskServer.start().detectCount;
        // With the first variant left selected, the button starts the automatic cut.
        activity.findViewById(R.id.button).performClick();
        // The preview step appears only after the detection round-trip has ended, so nothing below
        // runs while the mask is still missing.
        waitFor(() -> step(activity) instanceof EditorPreviewFragment);

        assertEquals(detections + 1, LocalSkyMaskServer.start().detectCount);
        PhotoData photo = activity.getController().getPhotoData();
        Bitmap mask = photo.getMask();
        assertNotNull(mask);
        // Row 4 lies inside the blue band (rows 0 to 19) that openEditor paints, so the mask is
        // opaque there, while row 40 is green land and stays transparent; both rows are well away
        // from the JPEG-blurred edge at row 20.
        assertEquals(255, Color.alpha(mask.getPixel(32, 4)));
        assertEquals(0, Color.alpha(mask.getPixel(32, 40)));
        LandscapeViewManifest view = photo.getLandscapeInfo().getManifest().getDefaultView();
        assertTrue(view.getWasSkyAutoMasked());
        assertTrue(view.getWantSky());
        assertEquals(EditorTool.SKY_EDITOR, activity.getController().getCurrentTool());
        // The preview view shows the same mask that the controller's PhotoData holds.
        assertEquals(mask, ((EditorPreviewFragment) step(activity)).getPreviewView().getMask());

        // saved with its mask, the landscape opens again on the same step
        activity.findViewById(R.id.eraser_preview_next).performClick();
        waitFor(() -> step(activity) instanceof HorizonLevelFragment);
        activity.findViewById(R.id.eraser_preview_next).performClick();
        waitFor(activity::isFinishing);
        String landscapeId = shadowOf(activity).getResultIntent().getStringExtra("landscapeId");
        // Reopening uses the saved landscape's id instead of a photo uri, and the "editor" tool
        // key, which is expected to land on the preview step again.
        Intent edit = new Intent(activity, SkyEraserActivity.class).putExtra("landscapeId", landscapeId).putExtra("tool", "editor");
        // a new landscape is named after its file (p<N>)
        String name = shadowOf(activity).getResultIntent().getStringExtra("title");
        // The id is a file uri, so its path is the saved zip on disk.
        File file = new File(Uri.parse(landscapeId).getPath());
        assertEquals(PhotoLandscapeHelper.toFileName(name), file.getName());
        assertEquals(name, savedManifest(file).getName());
        // setup() runs the full create, start and resume sequence, as a real launch would.
        SkyEraserActivity again = Robolectric.buildActivity(SkyEraserActivity.class, edit).setup().get();
        waitFor(() -> step(again) instanceof EditorPreviewFragment);
        Bitmap loaded = again.getController().getPhotoData().getMask();
        // The mask that is read back from the zip keeps the same opaque sky and transparent land
        // as the detected one.
        assertEquals(255, Color.alpha(loaded.getPixel(32, 4)));
        assertEquals(0, Color.alpha(loaded.getPixel(32, 40)));
    }

    /**
     * Reads the manifest JSON stored as the landscape.ywlj entry of a saved landscape zip.
     */
    private static LandscapeManifest savedManifest(File file) throws Exception {
        try (ZipFile zip = new ZipFile(file)) {
            return LandscapeManifest.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj")));
        }
    }

    @Test
    public void skipMakesALandscapeWithoutSkyAndBackUndoesIt() throws Exception {
        SkyEraserActivity activity = openEditor();
        // left_link is the skip link on the choice step: it goes directly to the horizon level
        // with no sky wanted.
        activity.findViewById(R.id.left_link).performClick();
        waitFor(() -> step(activity) instanceof HorizonLevelFragment);

        PhotoData photo = activity.getController().getPhotoData();
        LandscapeViewManifest view = photo.getLandscapeInfo().getManifest().getDefaultView();
        assertFalse(view.getWantSky());
        assertEquals("landscape", photo.getLandscapeInfo().getManifest().getName());
        // The manifest and the level view agree on 24, which for this 48-row photo is its middle
        // row.
        assertEquals(24, view.getHorizonLevel());
        assertEquals(24, ((HorizonLevelFragment) step(activity)).getPreviewView().getHorizonLevel());

        // The first back press returns to the choice step, and the second finishes the activity.
        // The manifest's name reverting to null shows that the skip was undone.
        activity.onBackPressed();
        waitFor(() -> step(activity) instanceof EraserChoiceFragment);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertNull(photo.getLandscapeInfo().getManifest().getName());
    }

    @Test
    public void manualCutGoesThroughPreviewAndHorizonLevelToTheResult() throws Exception {
        SkyEraserActivity activity = openEditor();
        ViewGroup variants = activity.findViewById(R.id.variants);
        // Selecting the second variant before pressing the button chooses the manual cut, so no
        // detection runs and no mask exists yet.
        variants.getChildAt(1).performClick();
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> step(activity) instanceof EditorPreviewFragment);
        PhotoData photo = activity.getController().getPhotoData();
        assertNull(photo.getMask());
        assertTrue(photo.getLandscapeInfo().getManifest().getDefaultView().getWantSky());
        assertFalse(photo.getLandscapeInfo().getManifest().getDefaultView().getWasSkyAutoMasked());

        activity.findViewById(R.id.eraser_preview_next).performClick();
        waitFor(() -> step(activity) instanceof HorizonLevelFragment);
        // a tap at the top of the photo puts the horizon there
        SkyEraserPreviewFragment level = (SkyEraserPreviewFragment) step(activity);
        long now = SystemClock.uptimeMillis();
        // The photo is taken as scaled to the view's width and centred vertically, so its top edge
        // sits half the unused height down. For example, an 800-pixel-high view that is 640 wide
        // shows the photo 480 high, and the top edge is at (800 − 480) / 2 = 160.
        float top = (level.getPreviewView().getHeight() - level.getPreviewView().getWidth() * 48 / 64f) / 2;
        // A single ACTION_DOWN one pixel below the photo's top edge is enough to move the level to
        // one of the first rows.
        level.getPreviewView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, top + 1, 0));
        assertTrue(level.getPreviewView().getHorizonLevel() < 3);
        activity.findViewById(R.id.eraser_preview_next).performClick();

        waitFor(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // saved among the user's landscapes: its manifest with the horizon level and the photo
        Intent result = shadowOf(activity).getResultIntent();
        // The landscape is saved in the STORAGE_MY directory, under the file name derived from the
        // title returned in the result.
        File file = new File(new PhotoLandscapeHelper(activity).getDirPath(PhotoLandscapeHelper.STORAGE_MY),
                PhotoLandscapeHelper.toFileName(result.getStringExtra("title")));
        assertEquals("file://" + file.getAbsolutePath(), result.getStringExtra("landscapeId"));
        try (ZipFile zip = new ZipFile(file)) {
            assertNotNull(zip.getEntry("photo.jpg"));
            // A manual cut that was never painted saves the photo without a mask entry.
            assertNull(zip.getEntry("mask.png"));
            LandscapeManifest saved = LandscapeManifest.loadJson(zip.getInputStream(zip.getEntry("landscape.ywlj")));
            assertEquals(level.getPreviewView().getHorizonLevel(), saved.getDefaultView().getHorizonLevel());
        }
    }

    @Test
    public void aPhotoWithoutSkyIsSkippedAndAFailedDetectionFallsBackToTheManualCut() throws Exception {
        // The photo is all green, so detection finds no sky, shows a toast, and skips to the
        // horizon level with the sky turned off.
        SkyEraserActivity activity = openEditor(false);
        activity.findViewById(R.id.button).performClick();
        waitFor(() -> step(activity) instanceof HorizonLevelFragment);
        assertEquals("Sky not found", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getController().getPhotoData().getLandscapeInfo().getManifest().getDefaultView().getWantSky());

        // The detection server setting is overridden so that detection fails, which should bring
        // up the fallback dialog.
        System.setProperty("sky.detection.server.url", "http://127.0.0.1:9");
        try {
            SkyEraserActivity other = openEditor(true);
            other.findViewById(R.id.button).performClick();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            // The dialog's second button takes the manual cut, which reaches the preview with no
            // mask while still wanting sky.
            ShadowDialog.getLatestDialog().findViewById(R.id.second_button).performClick();
            waitFor(() -> step(other) instanceof EditorPreviewFragment);
            assertNull(other.getController().getPhotoData().getMask());
            assertTrue(other.getController().getPhotoData().getLandscapeInfo().getManifest().getDefaultView().getWantSky());
        } finally {
            // Clearing the property in finally keeps later tests on the normal detection server,
            // even if an assertion above fails.
            System.clearProperty("sky.detection.server.url");
        }
    }

    private static SkyEraserActivity openEditor() throws Exception {
        return openEditor(true);
    }

    /** The editor as the organizer opens it: the photo's uri as the intent's data. */
    private static SkyEraserActivity openEditor(boolean withSky) throws Exception {
        // The same cache file is overwritten on every call, so each test starts from a freshly
        // painted photo.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(photo);
        canvas.drawColor(Color.rgb(48, 128, 48));
        if (withSky) {
            // Clipping to the top 20 rows before the second fill paints only the sky band in blue,
            // leaving rows 20 to 47 green.
            canvas.clipRect(0, 0, 64, 20);
            canvas.drawColor(Color.rgb(48, 112, 224));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SkyEraserActivity.class);
        intent.setData(Uri.fromFile(file));
        ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
        SkyEraserActivity activity = controller.get();
        // The activity reads and decodes the photo asynchronously, so callers receive it only once
        // the choice step is shown.
        waitFor(() -> step(activity) instanceof EraserChoiceFragment);
        return activity;
    }

    private static Fragment step(SkyEraserActivity activity) {
        // Returns null before any fragment is added; instanceof checks on null are false, so
        // waitFor keeps waiting.
        return activity.getSupportFragmentManager().findFragmentById(R.id.eraser_fragment_container);
    }

    /**
     * Up to 1000 rounds, each advancing the main looper by 20 ms and then sleeping 10 ms of real
     * time so that background threads can progress. The final assert fails the test if the
     * condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // the main looper runs a frame (layout) at least once
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            if (condition.getAsBoolean()) break;
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
