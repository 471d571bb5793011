/*
 * Keeps a task's state in plain flags changed on its own thread. start raises isStarted and
 * isRunning; finish drops isRunning and raises isFinished. reset clears error, finished, cancelled
 * and started so that retry can call start again, while listeners, children and isInitialized
 * stay. The thread that created the task is kept as its ThreadController, where BuilderTask,
 * RunnableTask and errorFinishThreadSafe deliver results. Success is read off the flags: finished,
 * not cancelled and no error.
 */
package rs.lib.mp.task;

import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A unit of asynchronous work. {@link #start()} calls {@link #doInit()} and then
 * {@link #doStart()}; the task ends with {@link #done()}, {@link #errorFinish(RsError)} or
 * {@link #cancel()}, each of which calls {@link #doFinish(TaskEvent)}, then calls
 * {@link #onFinishCallback} and dispatches {@link #onFinishSignal}.
 * Progress is reported in units out of total units, with an optional label.
 */
public class Task {

    /** Called once when the task finishes, whatever the outcome. */
    public interface Callback {
        void onFinish(TaskEvent e);
    }

    public Callback onFinishCallback;

    private boolean userCanRetryAfterError;

    public final EventDispatcher<TaskEvent> onStartSignal = new EventDispatcher<>();
    public final EventDispatcher<TaskEvent> onFinishSignal = new EventDispatcher<>();
    public final EventDispatcher<TaskEvent> onErrorSignal = new EventDispatcher<>();
    public final EventDispatcher<Event> onProgressSignal = new EventDispatcher<>();
    public final EventDispatcher<Event> onLabelChangeSignal = new EventDispatcher<>();

    private String name;
    private String label;
    private float units;
    private float totalUnits;
    private RsError error;
    private boolean isStarted;
    private boolean isInitialized;
    private boolean isRunning;
    private boolean isFinished;
    private boolean isCancelled;
    private boolean ignoreError;
    private boolean isWatcher;
    private CompositeTask parent;
    private ThreadController threadController;

    public Task() {
        // The creating thread is captured here, so a task made on a worker thread posts there
        // unless setThreadController changes it.
        ThreadController current = ThreadController.current();
        threadController = current != null ? current : ThreadController.main();
    }

    public final void start() {
        if (isStarted) {
            // A task runs once per start; running a finished task again goes through retry, which
            // clears isStarted first.
            throw new IllegalStateException("Task already started, " + this);
        }
        isStarted = true;
        isRunning = true;
        // isInitialized survives reset, so doInit runs only on the first start and not on retries.
        if (!isInitialized) {
            isInitialized = true;
            doInit();
        }
        // doInit, and below it the start listeners, may already have finished or cancelled the
        // task; its work must then not start.
        if (isFinished) {
            return;
        }
        onStartSignal.dispatch(new TaskEvent(TaskEvent.START, this));
        if (isFinished) {
            return;
        }
        doStart();
    }

    /** Finishes the way another task finished: with its error, cancelled, or successfully. */
    protected final void finishLike(Task other) {
        // An error wins over cancellation: a cancelled task that also carries an error is copied
        // as an error.
        if (other.getError() != null) {
            errorFinish(other.getError());
        } else if (other.isCancelled()) {
            cancel();
        } else {
            done();
        }
    }

    /** Finishes the task successfully. Ignored when it has finished already. */
    public void done() {
        if (isFinished) {
            return;
        }
        finish();
    }

    /** Finishes the task with an error. */
    public void errorFinish(RsError e) {
        if (isFinished) {
            return;
        }
        error = e;
        // With a null error nothing is logged and the error field stays null.
        if (e != null) {
            Log2.warn(getClass().getSimpleName() + ".errorFinish(): " + e);
        }
        TaskEvent event = new TaskEvent(TaskEvent.ERROR, this);
        event.setRetryCallback((isForced, isSilent) -> retry());
        // Error listeners run before finish, so they still see isFinished as false.
        onErrorSignal.dispatch(event);
        finish();
    }

    /** {@link #errorFinish(RsError)} on the task's own thread, callable from any thread. */
    public void errorFinishThreadSafe(RsError e) {
        // The call is posted rather than run, so the finish happens on the task's own thread after
        // the caller returns.
        threadController.post(() -> errorFinish(e));
    }

    public void cancel() {
        // A second cancel, or one that comes after finishing, does nothing.
        if (isFinished || isCancelled) {
            return;
        }
        isCancelled = true;
        if (!isStarted) {
            // Never started: it still finishes, so its listeners are released.
            isStarted = true;
        }
        // doCancel runs with isCancelled already true, so children that finish during it can tell
        // the cancel came from their parent.
        doCancel();
        finish();
    }

    /** Ends the task: marks it finished and notifies the hook, signal and callback. */
    public void finish() {
        if (isFinished) {
            return;
        }
        // The flags change before any hook runs, so doFinish, the callback and the listeners all
        // see the task as finished.
        isRunning = false;
        isFinished = true;
        TaskEvent e = new TaskEvent(TaskEvent.FINISH, this);
        doFinish(e);
        // the owner's callback runs before the listeners, so that what it adds to a parent
        // composite is there before the parent checks whether all its children have finished
        Callback callback = onFinishCallback;
        if (callback != null) {
            callback.onFinish(e);
        }
        onFinishSignal.dispatch(e);
    }

    /** Runs a finished task again ({@link #doInit()} is not repeated). */
    public void retry() {
        // A running task is left alone; a finished or never-started one is reset, given
        // doRetry(true) and started again.
        if (isRunning) {
            return;
        }
        reset();
        doRetry(true);
        start();
    }

    /** Back to the state before start, keeping listeners and children. */
    void reset() {
        // isRunning is not touched; after finish it is already false.
        error = null;
        isFinished = false;
        isCancelled = false;
        isStarted = false;
    }

    protected void doInit() {
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish(TaskEvent e) {
    }

    protected void doRetry(boolean fireEvents) {
    }

    public void progress(float units, float totalUnits) {
        this.units = units;
        this.totalUnits = totalUnits;
        // Every call dispatches, even with unchanged numbers.
        onProgressSignal.dispatch(new Event("progress"));
    }

    public boolean isStarted() {
        return isStarted;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public boolean isFinished() {
        return isFinished;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void setCancelled(boolean value) {
        isCancelled = value;
    }

    /** Finished, not cancelled and without an error. */
    public boolean isSuccess() {
        // done and finish end a task successfully; cancel never does.
        return isFinished && !isCancelled && error == null;
    }

    public RsError getError() {
        return error;
    }

    public void setError(RsError error) {
        this.error = error;
    }

    public boolean isIgnoreError() {
        return ignoreError;
    }

    /** An error of this task does not fail its parent. */
    public void setIgnoreError(boolean value) {
        ignoreError = value;
    }

    public boolean isWatcher() {
        return isWatcher;
    }

    /**
     * A watcher task offers the errors of its children to its {@link #onErrorSignal}
     * listeners first; an error they consume does not fail the watcher, which waits for the
     * failed child to be retried.
     */
    public void setWatcher(boolean value) {
        isWatcher = value;
    }

    /** Sets {@link #onFinishCallback} to a function that ignores the event. */
    public void setOnFinishCallbackFun(Function0<Unit> f) {
        // A null function clears the callback.
        onFinishCallback = f == null ? null : e -> f.invoke();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Logs a line about this task. */
    protected void log(String message) {
        rs.lib.mp.Log2.debug(this + ": " + message);
    }

    public boolean hasName() {
        return name != null;
    }

    /** Whether the user may be offered a retry when this task fails. */
    public boolean isUserCanRetryAfterError() {
        return userCanRetryAfterError;
    }

    public void setUserCanRetryAfterError(boolean value) {
        userCanRetryAfterError = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        // Equal labels, two nulls included, send no event.
        if (label == null ? this.label == null : label.equals(this.label)) {
            return;
        }
        this.label = label;
        onLabelChangeSignal.dispatch(new Event("labelChange"));
    }

    public float getUnits() {
        return units;
    }

    public void setUnits(float units) {
        // Keeps the current total: setUnits(3) with a total of 10 reports 3 of 10.
        progress(units, totalUnits);
    }

    public float getTotalUnits() {
        return totalUnits;
    }

    public void setTotalUnits(float totalUnits) {
        progress(units, totalUnits);
    }

    public CompositeTask getParent() {
        return parent;
    }

    void setParent(CompositeTask parent) {
        this.parent = parent;
    }

    /** The thread the task was created on; its results are delivered there. */
    public ThreadController getThreadController() {
        return threadController;
    }

    public void setThreadController(ThreadController threadController) {
        this.threadController = threadController;
    }

    @Override
    public String toString() {
        // Gives text such as "DelayedTask load" for a task named "load", used in log lines and in
        // the already-started exception; without a name only the class name is used.
        String s = getClass().getSimpleName();
        if (name != null) {
            s += " " + name;
        }
        return s;
    }
}
