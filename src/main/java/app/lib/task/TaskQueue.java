/*
 * Keeps a process-wide list of tasks, and each public method first checks that it runs on the main
 * thread. register adds a task once and hooks its finish signal to drop it, so findRunningTask
 * scans only tasks that have not finished yet.
 */
package app.lib.task;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.thread.ThreadController;

/**
 * The running download tasks of the process (used on the main thread): a task registered here
 * leaves the queue when it finishes, so that a later task can find one still running and wait
 * for it instead of downloading in parallel.
 */
public final class TaskQueue {
    private static final List<Task> tasks = new ArrayList<>();

    private TaskQueue() {
    }

    public static void register(Task task) {
        ThreadController.main().checkThread();
        // A second registration would add a second finish listener; the early return prevents
        // that.
        if (tasks.contains(task)) {
            return;
        }
        tasks.add(task);
        task.onFinishSignal.add((rs.lib.mp.event.EventListener<TaskEvent>) e -> tasks.remove(task));
    }

    /** A registered task that has started and not finished yet, or null. */
    public static Task findRunningTask() {
        ThreadController.main().checkThread();
        for (Task task : tasks) {
            if (task.isRunning() && !task.isFinished()) {
                return task;
            }
        }
        return null;
    }
}
