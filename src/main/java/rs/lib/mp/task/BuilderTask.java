/*
 * Defers making the inner task until start. doStart posts the build to the target thread and
 * starts the built task there; the built task's finish is posted back to the thread this task
 * started on, where finishLike copies its outcome. A cancel before the build stops the build from
 * happening, and a cancel after it is posted to the target thread.
 */
package rs.lib.mp.task;

import rs.lib.mp.thread.ThreadController;

/**
 * Builds its task only when it starts, on the given thread, runs it there, and finishes on
 * its own thread with the built task's outcome. Cancelling cancels the built task.
 */
public class BuilderTask extends Task {

    private final ThreadController targetThread;
    private final TaskBuilder builder;
    private Task task;

    public BuilderTask(ThreadController targetThread, TaskBuilder builder) {
        // A null thread falls back to the main thread.
        this.targetThread = targetThread != null ? targetThread : ThreadController.main();
        this.builder = builder;
    }

    /** The built task, once built. */
    public Task getInnerTask() {
        return task;
    }

    public Task innerTask() {
        return task;
    }

    @Override
    protected void doStart() {
        final ThreadController home = getThreadController();
        targetThread.post(() -> {
            // A cancel that arrived before this post ran leaves nothing built.
            if (isCancelled()) {
                return;
            }
            final Task t = builder.build();
            task = t;
            t.onFinishSignal.add(e -> {
                home.post(() -> onTaskFinish(t));
            });
            // A builder may hand back a task that is already started; that task is then only
            // listened to.
            if (!t.isStarted()) {
                t.start();
            }
        });
    }

    private void onTaskFinish(Task t) {
        // If this task was cancelled meanwhile, the late result is dropped.
        if (isFinished()) {
            return;
        }
        finishLike(t);
    }

    @Override
    protected void doCancel() {
        final Task t = task;
        if (t != null && !t.isFinished()) {
            targetThread.post(t::cancel);
        }
    }
}
