/*
 * Runs the real main activity under Robolectric with GL frames driven by hand, forces the free
 * edition and points the selected location at the premium landscape whose id ends in ".ocean". It
 * then checks that opening that landscape shows the full-version offer with the trial-day count,
 * and that the offer's positive button starts the subscription screen. The trial counter and the
 * location's landscape id live on process-wide objects, so the finally block restores both and
 * applies the location again, leaving later tests the original state.
 */
package yo.activity.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

import rs.lib.mp.gl.StageRenderer;
import yo.activity.MainActivity;
import yo.activity.MainActivityTest;
import yo.activity.MainFragment;
import yo.activity.subscription.SubscriptionActivity;
import yo.app.R;
import yo.host.HostApp;
import yo.host.model.HostModel;
import yo.lib.gl.stage.landscape.LandscapeInfo;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;
import yo.lib.mp.model.location.LocationInfo;
import yo.lib.mp.model.location.LocationInfos;

@RunWith(RobolectricTestRunner.class)
public class LockedLandscapeControllerTest {

    @Test
    public void thePremiumLandscapeOnTheMainScreenOffersTheFullVersionWithItsTrialDaysAndItsButtonOpensThePurchaseScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        StageRenderer renderer = MainActivityTest.startGl(activity);
        HostApp app = HostApp.getInstance();
        MainActivityTest.idleUntilModelLoaded(app);
        // Only the free edition makes a premium landscape count as locked; under a paid edition no
        // offer would be expected.
        app.getModel().getServerState().applyEdition(HostModel.AppEdition.FREE);
        String oceanId = null;
        // The loop keeps the last premium id ending in ".ocean"; if none matches, oceanId stays
        // null.
        for (String id : LandscapeInfo.PREMIUM_IDS) {
            if (id.endsWith(".ocean")) oceanId = id;
        }
        // the ocean's info registered, its trial running
        MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        LandscapeLoadTaskFactory.build(fragment.getController().getGlViewHolder().glView.getLandscapeHost().getContext(), oceanId);
        LandscapeInfo ocean = LandscapeInfoCollection.get(oceanId);
        // The previous counter is kept for the finally block; 3 is the value the message assertion
        // below looks for.
        int oldTrial = ocean.getTrialDaysCounter();
        ocean.setTrialDaysCounter(3);
        // The location currently selected in the landscape model is the one whose landscape is
        // switched.
        LocationInfo home = LocationInfos.get(app.getModel().getLandscapeModel().getSelectedId());
        String oldLandscape = home.getLandscapeId();
        try {
            home.setLandscapeId(oceanId);
            // Nothing reaches the main screen until apply() is called; the finally block calls it
            // again for the same reason.
            home.apply();
            // the offer comes once the main screen has opened the landscape
            assertTrue(waitFor(renderer, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog));
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
            // The dialog text is passed as the failure message, so a mismatch shows what the
            // dialog actually said.
            assertTrue(message, message.contains("Trial days left: 3"));
            // "Get Full Version" opens the purchase screen at the landscapes' page
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The click's posted work, the dismissal and the activity start, runs only when the
            // main looper is idled.
            ShadowLooper.idleMainLooper();
            assertFalse(dialog.isShowing());
            Intent purchase = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
            // The default of -1 makes a missing extra fail as a clear mismatch rather than
            // matching by chance.
            assertEquals(1, purchase.getIntExtra("pageIndex", -1));
        } finally {
            ocean.setTrialDaysCounter(oldTrial);
            home.setLandscapeId(oldLandscape);
            home.apply();
            // The restoring apply() may post work, so the looper is idled before the next test
            // starts.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Polls up to 500 times: each pass idles the main looper, draws one frame with
     * MainActivityTest.GL and sleeps 10 ms, so it gives up after about 5 seconds plus drawing
     * time. It returns the condition's last value instead of failing, so the caller's assertTrue
     * decides.
     */
    private static boolean waitFor(StageRenderer renderer, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            renderer.onDrawFrame(MainActivityTest.GL);
            Thread.sleep(10);
        }
        return done.getAsBoolean();
    }
}
