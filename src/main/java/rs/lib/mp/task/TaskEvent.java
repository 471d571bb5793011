/*
 * One event class serves start, finish and error notices: the type string tells which, and target
 * carries the task. Error events also carry a retry callback. The callbacks that Task and
 * CompositeTask set ignore both flags and call retry on the failed task.
 */
package rs.lib.mp.task;

import rs.lib.mp.event.Event;

/** Start, finish and error notifications of a {@link Task}; {@link #target} is the task. */
public class TaskEvent extends Event {

    public static final String START = "onStart";
    public static final String FINISH = "onFinish";
    public static final String ERROR = "onError";

    /** Retries the failed task of an error event. */
    public interface RetryCallback {
        void retry(boolean isForced, boolean isSilent);
    }

    public Task target;

    private RetryCallback retryCallback;

    public TaskEvent(String type) {
        // With no task given, target stays null.
        this(type, null);
    }

    public TaskEvent(String type, Task task) {
        super(type);
        this.target = task;
    }

    public static String startEventType() {
        return START;
    }

    public static String finishEventType() {
        return FINISH;
    }

    public Task getTask() {
        return target;
    }

    public Task task() {
        return target;
    }

    /** Marks the event handled: an error consumed by a watcher does not fail the parents. */
    public void consume() {
        // consumed is the flag CompositeTask reads after dispatching a child's error.
        consumed = true;
    }

    public RetryCallback getRetryCallback() {
        return retryCallback;
    }

    public void setRetryCallback(RetryCallback retryCallback) {
        this.retryCallback = retryCallback;
    }
}
