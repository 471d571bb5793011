/*
 * Waits a set delay against a Ticker and then finishes. Each onTick event passes the ticker's
 * delta to tick, and doTick sums the deltas into elapsed and finishes once the sum reaches the
 * delay. The listener sits on the ticker only while the script both plays and runs: doStart,
 * setPlay(true) and setTicker add it, and setPlay(false) and doFinish remove it.
 */
package app.script;

import rs.lib.mp.Log2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Ticker;

public class DelayScript extends AnimationScript {
    private Ticker ticker;
    private long delay;
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            long delta = DelayScript.this.ticker.getDelta();
            DelayScript.this.tick(delta);
        }
    };
    /**
     * Sum of tick deltas since the last start.
     */
    private long elapsed = 0;

    public DelayScript() {
        // Default delay of 1000, stored unscaled.
        this(1000);
    }

    public void setDelay(long delay) {
        // The delay can't change mid-run, since doTick compares elapsed against it on every tick.
        if (this.isRunning) {
            throw new Error("DelayScript, script is running");
        }
        // Only delays set here are scaled by Log2.timeSpeed; the constructor stores its delay
        // unscaled.
        this.delay = (long)(delay * Log2.timeSpeed);
    }

    @Override
    protected void doFinish() {
        Ticker ticker = this.ticker;
        if (ticker != null) {
            ticker.onTick.remove(tickListener);
        }
    }

    @Override
    protected void doStart() {
        // Restarting clears progress, so each run waits the full delay.
        this.elapsed = 0L;
        // A paused script starts with no listener; setPlay(true) adds it later.
        if (isPlay()) {
            Ticker ticker = this.ticker;
            if (ticker != null) {
                ticker.onTick.add(tickListener);
            }
        }
    }

    @Override
    protected void doTick(long delta) {
        long total = elapsed + delta;
        elapsed = total;
        // Example: delay 1000 and deltas of 400, 400 and 300 finish on the third tick at elapsed
        // 1100, and the overshoot isn't carried over.
        if (total >= delay) {
            finish();
        }
    }

    @Override
    public void setPlay(boolean playFlag) {
        // Skipping an unchanged flag keeps the listener from being added twice.
        if (isPlay() == playFlag) {
            return;
        }
        super.setPlay(playFlag);
        if (playFlag) {
            // Resuming a script that isn't running adds no listener; doStart adds it when the
            // script starts.
            if (this.isRunning) {
                Ticker ticker = this.ticker;
                if (ticker != null) {
                    ticker.onTick.add(this.tickListener);
                }
            }
        }
        else {
            Ticker ticker = this.ticker;
            if (ticker != null) {
                ticker.onTick.remove(this.tickListener);
            }
        }
    }

    @Override
    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
        if (isPlay() && this.isRunning) {
            ticker.onTick.add(this.tickListener);
        }
    }

    public DelayScript(long delay) {
        super();
        // Only -1 is rejected; a delay of 0 or less finishes on the first tick.
        if (delay == -1) {
            throw new Error("delay is -1");
        }
        this.delay = delay;
    }
}
