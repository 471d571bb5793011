package yo.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import yo.activity.MainActivity;
import yo.app.R;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeManifest;

@RunWith(RobolectricTestRunner.class)
public class LockedLandscapeControllerTest {

    @Test
    public void offersFullVersionWithTheTrialDaysAndFinishesWhenClosed() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        LandscapeInfo info = new LandscapeInfo("http://landscape.example/l/locked");
        info.setManifest(LandscapeManifest.loadJson(new ByteArrayInputStream("{\"name\":\"Bay\"}".getBytes(StandardCharsets.UTF_8))));
        info.setTrialDaysCounter(3);
        LandscapeInfoCollection.put(info);

        LockedLandscapeController controller = new LockedLandscapeController(
                () -> activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container), info.getId(), 1);
        controller.start();
        ShadowLooper.idleMainLooper();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.contains("Trial days left: 3"));
        assertFalse(controller.isFinished());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.isFinished());
        assertEquals("Unlock landscape", org.robolectric.Shadows.shadowOf(dialog).getTitle().toString());
    }
}
