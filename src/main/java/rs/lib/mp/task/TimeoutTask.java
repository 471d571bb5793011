/*
 * Starts the inner task and a delayed timeout post together, and whichever comes first ends this
 * task. The other is then stopped: the inner finish removes the timeout post, and the timeout
 * cancels the inner task.
 */
package rs.lib.mp.task;

import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

/**
 * Runs a task and gives up on it after a time: when the task has not finished within
 * {@code timeoutMs}, it is cancelled and this task finishes with a "timeout" error.
 */
public class TimeoutTask extends Task {

    private final long timeoutMs;
    private final Task task;
    private final Runnable onTimeout = this::onTimeout;

    public TimeoutTask(long timeoutMs, Task task) {
        this.timeoutMs = timeoutMs;
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    @Override
    protected void doStart() {
        task.onFinishSignal.add(e -> {
            onTaskFinish();
        });
        getThreadController().postDelayed(onTimeout, timeoutMs);
        if (!task.isStarted()) {
            task.start();
        } else if (task.isFinished()) {
            onTaskFinish();
        }
    }

    private void onTaskFinish() {
        if (isFinished()) {
            return;
        }
        getThreadController().removeCallbacks(onTimeout);
        finishLike(task);
    }

    private void onTimeout() {
        if (isFinished()) {
            return;
        }
        // With timeoutMs 5000 the detail reads "Timeout after 5000 ms".
        errorFinish(new RsError("timeout", Localization.translate("Error"), "Timeout after " + timeoutMs + " ms"));
        // This task is finished first, so the inner task's cancel reaches onTaskFinish, returns
        // early there, and the timeout error stays.
        if (!task.isFinished()) {
            task.cancel();
        }
    }

    @Override
    protected void doCancel() {
        getThreadController().removeCallbacks(onTimeout);
        if (task.isStarted() && !task.isFinished()) {
            task.cancel();
        }
    }
}
