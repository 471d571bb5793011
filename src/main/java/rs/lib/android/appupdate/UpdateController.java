/*
 * Declares the operations an update controller must provide, plus one signal for its status codes.
 * The public methods after the abstract ones only delegate: requestUpdateInfo to createInfoTask,
 * startUpdateFlowForResult to startUpdateFlow, finishUpdate to cancel and release to dispose.
 */
package rs.lib.android.appupdate;

import android.app.Activity;

import rs.lib.mp.event.Signal;

/**
 * A store's in-app update, as the app's screens drive it: ask for update info, start the store's
 * update flow, and hear the install status codes (Play Core's: 2 downloading, 5 failed,
 * 11 downloaded; 20 when the flow is finished here) on {@link #getEvents()}.
 */
public abstract class UpdateController {
    /** Status code sent when this side finishes the flow. */
    public static final int STATUS_FINISHED = 20;

    /**
     * Subclasses dispatch codes here; this class itself never sends one.
     */
    private final Signal<Integer> statusSignal = new Signal<>();

    public Signal<Integer> getStatusSignal() {
        return statusSignal;
    }

    /** The status codes, as the screens listen for them. */
    public Signal<Integer> getEvents() {
        // The same signal as getStatusSignal, so listeners on either one hear the same codes.
        return statusSignal;
    }

    public abstract UpdateInfoTask createInfoTask();

    public abstract void startUpdateFlow(UpdateInfo info, int appUpdateType, Activity activity, int requestCode);

    /** Ends this side's interest in the flow; sends {@link #STATUS_FINISHED}. */
    public abstract void cancel();

    public abstract void completeUpdate();

    public abstract void dispose();

    /** A new, not yet started task asking for update info. */
    public UpdateInfoTask requestUpdateInfo() {
        // The caller starts the task and reads its result when it finishes.
        return createInfoTask();
    }

    public void startUpdateFlowForResult(UpdateInfo info, int appUpdateType, Activity activity, int requestCode) {
        startUpdateFlow(info, appUpdateType, activity, requestCode);
    }

    public void finishUpdate() {
        cancel();
    }

    public void release() {
        dispose();
    }
}
