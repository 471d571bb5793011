/*
 * Turns any number of invalidate calls into one deferred run of the validate code on a
 * ThreadController. invalidate marks the state dirty, bumps a version and posts a wrapper only
 * when none is already queued. The wrapper clears that queued flag and calls apply, which runs the
 * code only when the state is dirty, not disposed and not already running.
 */
package rs.lib.mp.action;

import rs.lib.mp.thread.ThreadController;

/**
 * Deferred validation: {@link #invalidate()} marks the state dirty and posts one run of the
 * validate code to the owner's thread; more invalidations before that run are merged into it.
 * {@link #apply()} runs it at once when dirty.
 */
public class ValidateAction {

    private final Runnable validate;
    private final String name;
    private final ThreadController threadController;
    private final Runnable posted = this::apply;
    private boolean isInvalid;
    private boolean isPosted;
    private boolean isDisposed;
    private boolean isRunning;
    /**
     * Counts invalidations, and apply compares it before and after the run. Example: the version
     * is 3 when a run starts and an invalidate inside validate makes it 4, so isInvalid stays true
     * for the newly posted run.
     */
    private int version;

    public ValidateAction(Runnable validate, String name) {
        this(validate, name, null);
    }

    public ValidateAction(Runnable validate, String name, ThreadController threadController) {
        this.validate = validate;
        this.name = name;
        // Without an explicit controller the caller's thread is used, and main is used when the
        // caller has none.
        if (threadController == null) {
            threadController = ThreadController.current();
        }
        this.threadController = threadController != null ? threadController : ThreadController.main();
    }

    public String getName() {
        return name;
    }

    public boolean isInvalid() {
        return isInvalid;
    }

    public void invalidate() {
        if (isDisposed) {
            return;
        }
        isInvalid = true;
        version++;
        if (!isPosted) {
            isPosted = true;
            threadController.post(() -> {
                // The flag is cleared before apply, so an invalidate during the validation posts a
                // fresh run instead of being swallowed.
                isPosted = false;
                posted.run();
            });
        }
    }

    /** The same as {@link #invalidate()}. */
    public void schedule() {
        invalidate();
    }

    /**
     * Runs the validation now if the state is dirty. The state reads dirty while the validation
     * runs; an invalidation during the run keeps it dirty for the run it posts.
     */
    public void apply() {
        // isRunning stops an apply nested inside validate from running the code a second time
        // within itself.
        if (!isInvalid || isDisposed || isRunning) {
            return;
        }
        int v = version;
        isRunning = true;
        try {
            validate.run();
        } finally {
            isRunning = false;
        }
        if (version == v) {
            isInvalid = false;
        }
    }

    public void flush() {
        apply();
    }

    /** Forgets a pending validation. */
    public void cancel() {
        // A run that is already posted still fires, but it finds the state clean and does nothing.
        isInvalid = false;
    }

    public void dispose() {
        cancel();
        isDisposed = true;
    }
}
