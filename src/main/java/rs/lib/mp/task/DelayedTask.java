/*
 * Posts startTask with the delay when started. startTask starts the inner task the first time and
 * retries it on later runs, and the inner task's finish is copied with finishLike. Cancelling
 * removes the pending post and cancels a running inner task.
 */
package rs.lib.mp.task;

/** Waits {@code delayMs}, then runs a task and finishes with its outcome. */
public class DelayedTask extends Task {

    private final long delayMs;
    private final Task task;
    private final Runnable startTask = this::startTask;
    private boolean isListening;

    public DelayedTask(long delayMs, Task task) {
        this.delayMs = delayMs;
        this.task = task;
    }

    public Task getTask() {
        return task;
    }

    @Override
    protected void doStart() {
        getThreadController().postDelayed(startTask, delayMs);
    }

    private void startTask() {
        // A cancel may have finished this task before the delayed post ran.
        if (isFinished()) {
            return;
        }
        // A retried DelayedTask reaches this again; the flag keeps the inner task from getting one
        // more listener on each run.
        if (!isListening) {
            isListening = true;
            task.onFinishSignal.add(e -> {
                onTaskFinish();
            });
        }
        // An inner task left finished by an earlier run must be retried, because start throws on a
        // task that is already started.
        if (task.isStarted()) {
            task.retry();
        } else {
            task.start();
        }
    }

    private void onTaskFinish() {
        if (isFinished()) {
            return;
        }
        finishLike(task);
    }

    @Override
    protected void doCancel() {
        getThreadController().removeCallbacks(startTask);
        if (task.isStarted() && !task.isFinished()) {
            task.cancel();
        }
    }
}
