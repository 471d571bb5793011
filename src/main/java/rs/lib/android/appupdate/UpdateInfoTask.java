/*
 * A task whose subclass stores the store's answer with setInfo; getResult is null until that
 * happens.
 */
package rs.lib.android.appupdate;

import rs.lib.mp.task.Task;

/** Asks the store about an update; on success {@link #getResult()} holds the answer. */
public abstract class UpdateInfoTask extends Task {
    private UpdateInfo info;

    public void setInfo(UpdateInfo info) {
        this.info = info;
    }

    public UpdateInfo getResult() {
        return info;
    }
}
