/*
 * Follows the host's lifecycle tracker as MainActivity is set up, paused and stopped, checking the
 * state after each step and recording every listener signal. The tracker starts in background;
 * setup leads to foreground, pause to visible, stop to background. A later pause with nothing
 * resumed must add no signal, so the recorded list holds exactly four entries.
 */
package yo.host;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import yo.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityLifecycleTrackerTest {

    @Test
    public void followsTheMainActivityAndSignalsOnlyChanges() {
        ActivityLifecycleTracker tracker = HostApp.getInstance().getLifecycleTracker();
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state);
        List<Integer> seen = new ArrayList<>();
        // The listener reads tracker.state rather than its argument, so it records the state
        // current when each signal arrives.
        tracker.stateListeners.add((rs.lib.mp.event.EventListener<Object>) value -> seen.add(tracker.state));

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityLifecycleTracker.STATE_FOREGROUND, tracker.state);
        controller.pause();
        assertEquals(ActivityLifecycleTracker.STATE_VISIBLE, tracker.state);
        controller.stop();
        assertEquals(ActivityLifecycleTracker.STATE_BACKGROUND, tracker.state);
        // a pause with nothing resumed is ignored and changes nothing
        tracker.onActivityPaused(controller.get());
        // Setup signals twice, VISIBLE then FOREGROUND, as the activity is started and then
        // resumed; a fifth entry would mean the stray pause was not ignored.
        assertEquals(List.of(ActivityLifecycleTracker.STATE_VISIBLE, ActivityLifecycleTracker.STATE_FOREGROUND,
                ActivityLifecycleTracker.STATE_VISIBLE, ActivityLifecycleTracker.STATE_BACKGROUND), seen);
    }
}
