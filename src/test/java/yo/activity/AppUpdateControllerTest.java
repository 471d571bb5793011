/*
 * Drives the main screen's update controller against the Play Core fake update manager that the
 * host platform holds. startMainScreen builds the activity and returns the controller from its
 * fragment. store reaches the same fake, so a test can mark an update available and see the flow
 * it opens. Failures reach the caller through the callback given to startUpdateSession, and
 * onUpdateComplete ends the session.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.RsError;
import yo.app.R;
import yo.host.HostApp;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateControllerTest {

    private static AppUpdateController startMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the fragment's posted start-up work finish before the fragment is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        HostFragment fragment = (HostFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        return fragment.getAppUpdateController();
    }

    private static FakeAppUpdateManager store() {
        // Unwraps the host's update controller to reach its manager. The cast holds only when that
        // manager is a FakeAppUpdateManager.
        return (FakeAppUpdateManager) ((yo.host.appupdate.AppUpdateController) HostApp.get().platform.getAppUpdateManager()).getAppUpdateManager();
    }

    @Test
    public void noUpdateAvailableIsReportedToTheCaller() {
        AppUpdateController controller = startMainScreen();
        List<RsError> errors = new ArrayList<>();
        controller.startUpdateSession(0, errors::add);
        shadowOf(Looper.getMainLooper()).idle();

        // With no update available, the callback gets exactly one error.
        assertEquals(1, errors.size());
    }

    @Test
    public void anAvailableUpdateRunsTheStoreFlowAndSucceedsWithoutAnError() {
        AppUpdateController controller = startMainScreen();
        // Marks version code 2 as available in the fake store.
        store().setUpdateAvailable(2);
        List<RsError> errors = new ArrayList<>();
        controller.startUpdateSession(1, errors::add);
        shadowOf(Looper.getMainLooper()).idle();
        // The immediate update flow only becomes visible after the looper is idled.
        assertTrue(store().isImmediateFlowVisible());

        controller.onUpdateComplete(Activity.RESULT_OK);
        assertEquals(0, errors.size());
        // A second completion finds no callback and no flow, and reports nothing
        controller.onUpdateComplete(Activity.RESULT_CANCELED);
        assertEquals(0, errors.size());
    }
}
