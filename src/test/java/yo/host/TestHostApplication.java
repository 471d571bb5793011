/*
 * Robolectric calls beforeTest, prepareTest and afterTest around every test, and these hooks wipe
 * static leftovers and drain the background model load.
 */
package yo.host;

import java.lang.reflect.Method;

import org.robolectric.TestLifecycleApplication;
import org.robolectric.shadows.ShadowLooper;

/**
 * Robolectric starts this in place of HostApplication in every test (it looks for the "Test" name).
 * Each start loads the host model on a worker; a test ends only once that load is through, so a
 * load of one test can't post its result into the next test's setup.
 */
public class TestHostApplication extends HostApplication implements TestLifecycleApplication {

    /**
     * A location change that an earlier test left pending (its dispatch posted to a main looper
     * that is gone) would hold back every later change: it is dropped.
     */
    @Override
    public void beforeTest(Method method) {
        try {
            // "delta" is a private static field, so it is read by reflection and set with a null
            // target.
            java.lang.reflect.Field pending = yo.lib.mp.model.location.LocationInfos.class.getDeclaredField("delta");
            pending.setAccessible(true);
            pending.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field cannot be reached, the test run fails loudly instead of going on with a
            // stale pending change.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        HostApp host = HostApp.getInstance();
        // A 30 second cap keeps a load that never ends from hanging the suite; the loop then
        // simply stops.
        long end = System.currentTimeMillis() + 30_000L;
        while (host != null && !host.isModelLoaded() && System.currentTimeMillis() < end) {
            // Running the main looper lets the load's posted completion run, which is what turns
            // isModelLoaded true.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early without rethrowing.
                return;
            }
        }
    }
}
