/*
 * Splits a task over two threads. doStart hands doRun to a shared pool of workers, and the outcome
 * is posted back to the thread that called start, which finishes the task. getResult and setResult
 * only hold a value of type T.
 */
package rs.lib.mp.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rs.lib.mp.Log2;
import rs.lib.mp.RsError;
import rs.lib.mp.thread.ThreadController;

/**
 * Runs {@link #doRun()} on a worker thread, then finishes on the thread the task was
 * started on. An exception thrown by doRun finishes the task with an error.
 */
public abstract class RunnableTask<T> extends Task {

    /**
     * A cached pool makes threads on demand and reuses idle ones; daemon threads do not keep the
     * JVM alive.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "task-worker");
        t.setDaemon(true);
        return t;
    });

    private T result;

    protected abstract void doRun();

    @Override
    protected void doStart() {
        ThreadController current = ThreadController.current();
        // Without a current ThreadController the outcome is posted to the main thread.
        final ThreadController home = current != null ? current : ThreadController.main();
        WORKERS.execute(() -> {
            Throwable failure = null;
            // A task cancelled before a worker picks it up skips doRun but still posts back.
            if (!isCancelled()) {
                try {
                    doRun();
                } catch (Throwable e) {
                    failure = e;
                    Log2.error(e);
                }
            }
            final Throwable f = failure;
            home.post(() -> {
                // A cancel on the home thread meanwhile has already finished the task, so the late
                // outcome is dropped.
                if (isFinished()) {
                    return;
                }
                if (f != null) {
                    // The throwable's message becomes the error text and its formatted trace the
                    // detail.
                    errorFinish(new RsError("error", f.getMessage(), Log2.formatThrowable(f)));
                } else {
                    done();
                }
            });
        });
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }
}
