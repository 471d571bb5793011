/*
 * Repeats a delay on a ThreadController, counts ticks and measures the time between them. Each
 * tick re-posts the same runnable before dispatching onTick. A listener can therefore stop, or
 * change the delay, from inside the tick. When repeatCount is reached, the timer stops itself and
 * then dispatches onFinish.
 */
package rs.lib.mp.time;

import android.os.Looper;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * Dispatches {@link #onTick} every {@code delay} ms, {@code repeatCount} times (0 = without
 * end), on the thread that created it: through its thread controller (the GL thread's
 * too), else its looper, else the main looper. {@link #onFinish} goes out after the last tick.
 */
public class RepeatTimer {

    public final EventDispatcher<Event> onTick = new EventDispatcher<>();
    public final EventDispatcher<Event> onFinish = new EventDispatcher<>();

    private long delay;
    private int repeatCount;
    private boolean isRunning;
    private long tickCount;
    private long lastTickTime;
    private long delta;
    private final ThreadController controller;
    /**
     * A single runnable instance, so removeCallbacks matches exactly what was posted.
     */
    private final Runnable runnable = this::onTimer;

    public RepeatTimer(long delay) {
        this(delay, 0);
    }

    public RepeatTimer(long delay, int repeatCount) {
        this.delay = delay;
        this.repeatCount = repeatCount;
        // The controller is fixed here. It is the thread's registered one, else a new unregistered
        // one around this thread's looper, else the main one. Every tick then runs on it.
        ThreadController current = ThreadController.current();
        Looper looper = Looper.myLooper();
        controller = current != null ? current
                : looper != null ? new ThreadController("timer", looper) : ThreadController.main();
    }

    public long getDelay() {
        return delay;
    }

    /** A running timer goes on with the new delay from now. */
    public void setDelay(long delay) {
        this.delay = delay;
        // A running timer restarts its wait from now, not from the last tick.
        if (isRunning) {
            controller.removeCallbacks(runnable);
            controller.postDelayed(runnable, delay);
        }
    }

    public int getRepeatCount() {
        return repeatCount;
    }

    public void setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount;
    }

    /**
     * The same dispatcher as {@link #onTick}, under the name some callers use.
     */
    public EventDispatcher<Event> getTickEvent() {
        return onTick;
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void setRunning(boolean value) {
        if (value) {
            start();
        } else {
            stop();
        }
    }

    /** Ticks made since the last start or reset. */
    public long getTickCount() {
        return tickCount;
    }

    public long getCurrentCount() {
        return tickCount;
    }

    /** Milliseconds between the last two ticks (the delay for the first one). */
    public long getDelta() {
        return delta;
    }

    public void start() {
        // A second start is ignored and does not reset the count.
        if (isRunning) {
            return;
        }
        isRunning = true;
        tickCount = 0;
        // Setting this makes the first delta about equal to the delay.
        lastTickTime = System.currentTimeMillis();
        controller.postDelayed(runnable, delay);
    }

    public void stop() {
        if (!isRunning) {
            return;
        }
        isRunning = false;
        // The pending tick is cancelled. The isRunning check in onTimer covers a tick that is
        // already on its way.
        controller.removeCallbacks(runnable);
    }

    /** Stops and clears the tick count. */
    public void reset() {
        stop();
        // stop() leaves the count, so it is cleared here.
        tickCount = 0;
    }

    public void dispose() {
        stop();
        onTick.removeAll();
        onFinish.removeAll();
    }

    private void onTimer() {
        // Drops a tick that was already queued when stop ran.
        if (!isRunning) {
            return;
        }
        long now = System.currentTimeMillis();
        delta = now - lastTickTime;
        lastTickTime = now;
        tickCount++;
        // With repeatCount 3, ticks 1 and 2 post the next one and tick 3 is the last. With 0 the
        // timer never ends.
        boolean last = repeatCount > 0 && tickCount >= repeatCount;
        if (last) {
            isRunning = false;
        } else {
            // Posting before dispatch lets a listener's stop() or setDelay() cancel or replace the
            // next tick.
            controller.postDelayed(runnable, delay);
        }
        // A new Event is made for each tick.
        onTick.dispatch(new Event("tick"));
        if (last) {
            // Finish goes out after the last tick's listeners. isRunning is already false, so a
            // listener may start() again.
            onFinish.dispatch(new Event("finish"));
        }
    }
}
