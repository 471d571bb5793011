/*
 * Turns the platform's activity lifecycle callbacks into one app-wide state by counting started
 * and resumed activities. The state is foreground while any activity is resumed, visible while
 * some are started but none resumed, and background when both counts are zero. Each callback
 * adjusts a counter and then calls updateState. updateState checks the counts, recomputes the
 * state and, only when it differs, stores it in the public state field and dispatches
 * stateListeners. The tracker starts in background and follows activities only once it is
 * registered with the Application.
 */
package yo.host;

import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import rs.lib.mp.Log2;
import rs.lib.mp.event.Signal;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private static String TAG = "ActivityLifecycle";
    /**
     * Dispatched with a null payload, so listeners must read the state field to learn the new
     * value.
     */
    public Signal stateListeners = new Signal();
    private int startedCount;
    public int state;
    private int resumedCount;
    public static int STATE_FOREGROUND = 1;
    public static int STATE_VISIBLE = 2;
    public static int STATE_BACKGROUND = 3;

    public ActivityLifecycleTracker() {
        this.state = STATE_BACKGROUND;
    }

    /**
     * Both counts zero gives background, resumed above zero gives foreground, and started alone
     * gives visible; for example started=2, resumed=1 gives foreground. Resumed above zero with
     * started at zero throws, because a resumed activity must also be started.
     */
    private int computeState() {
        if (this.startedCount == 0 && this.resumedCount == 0)
            return this.STATE_BACKGROUND;
        if (this.resumedCount > 0) {
            if (startedCount == 0) {
                throw new IllegalStateException("started=0 and resumed=" + resumedCount);
            }
        } else {
            if (this.startedCount > 0) {
                return this.STATE_VISIBLE;
            }
            throw new IllegalStateException("started=" + this.startedCount + ", resumed=" + resumedCount);
        }
        return this.STATE_FOREGROUND;
    }

    /**
     * Used for log text; any value other than the three constants throws.
     */
    public String getStateName (int state) {
        if (state == STATE_FOREGROUND) return "foreground";
        if (state == STATE_VISIBLE) return "visible";
        if (state == STATE_BACKGROUND) return "background";
        throw new IllegalStateException("Unexpected state=" + state);
    }

    private void logMessage (String message) {
        Log.d(TAG, message);
    }

    /**
     * Negative counts throw before computeState runs. An unchanged state returns early, so
     * listeners fire only on real transitions.
     */
    private void updateState () {
        if (this.resumedCount < 0) throw new RuntimeException("resumed < 0");
        else if (this.startedCount < 0) throw new RuntimeException("started < 0");
        else {
            int newState = computeState();
            if (this.state == newState) return;

            this.state = newState;
            logMessage("change, this.state=" + getStateName(newState));
            // state is assigned before dispatching, so listeners already see the new value.
            this.stateListeners.dispatch(null);
        }
    }

    // Activity.onPause()
    public void onActivityPaused (Activity activity) {
        logMessage("paused, Activity=" + activity);
        // A pause with no matching resume is logged with device details, and the counter stays at
        // zero instead of going negative.
        if (this.resumedCount == 0) {
            Log2.warn("paused(), myResumed=0, model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
        } else {
            this.resumedCount -= 1;
        }
        this.updateState();
    }

    // Activity.onResume()
    public void onActivityResumed (Activity activity) {
        logMessage("resumed, Activity=" + activity);
        resumedCount += 1;
        updateState();
    }

    // Activity.onStart()
    public void onActivityStarted (Activity activity) {
        startedCount += 1;
        updateState();
        logMessage("started, Activity=" + activity);
    }

    // Activity.onStop()
    public void onActivityStopped (Activity activity) {
        // This counter has no floor, so a stop without a start makes it negative and updateState
        // throws.
        startedCount -= 1;
        logMessage("stopped, Activity=" + activity);
        // If the last started activity stops while the resumed count is still positive, the
        // mismatch is reported and resumed is reset to zero. Without the reset, computeState would
        // throw; with it, the state becomes background.
        if (this.startedCount == 0 && this.resumedCount > 0) {
            Log2.error("stopped(), started=0, resumed>0", "started=0 and resumed=" + resumedCount + ", model=" + Build.MODEL + ", manufacturer=" + Build.MANUFACTURER + ", A" + Build.VERSION.RELEASE);
            resumedCount = 0;
        }
        updateState();
    }

    // Activity.onCreate()
    public void onActivityCreated (Activity activity, Bundle savedInstanceState) {}

    // Activity.onDestroy()
    public void onActivityDestroyed (Activity activity) {

    }

    // Activity.onSaveInstanceState()
    public void onActivitySaveInstanceState (Activity activity, Bundle outState) {

    }
}
