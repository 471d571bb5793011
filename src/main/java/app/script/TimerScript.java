/*
 * Drives subclass work from a RepeatTimer: each timer tick calls onTick, which subclasses
 * override. The timer runs only while the script both plays and runs, so validateTimer reconciles
 * it after start and after each play change. finish stops the timer and detaches the listener.
 */
package app.script;

import rs.lib.mp.Log2;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.RepeatTimer;

public class TimerScript extends AnimationScript {
    protected long interval;
    protected RepeatTimer timer;
    private EventListener tickListener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            TimerScript.this.onTick(event);
        }
    };

    public TimerScript() {
        // Default interval of 33 before scaling.
        this(33);
    }

    private void validateTimer() {
        boolean active = isPlay() && this.isRunning;
        if (!active) {
            this.timer.stop();
        } else {
            this.timer.start();
        }
    }

    public RepeatTimer getTimer() {
        return this.timer;
    }

    @Override
    protected void finish() {
        // A second finish only logs and returns, so super.finish is not reached twice.
        if (!this.isRunning) {
            Log2.log("TimerScript.finish(), unexpected call, the script instanceof not running");
            return;
        }
        this.timer.stop();
        this.timer.onTick.remove(this.tickListener);
        super.finish();
    }

    @Override
    public void setPlay(boolean playFlag) {
        if (isPlay() == playFlag) {
            return;
        }
        super.setPlay(playFlag);
        validateTimer();
    }

    @Override
    public void start() {
        super.start();
        validateTimer();
        this.timer.onTick.add(this.tickListener);
    }

    public TimerScript(long interval) {
        super();
        // The interval is scaled by Log2.timeSpeed, so 33 at a timeSpeed of 2 gives 66.
        this.timer = new RepeatTimer((long)(interval * Log2.timeSpeed));
    }

    /**
     * Empty by default; subclasses put their per-tick work here.
     */
    protected void onTick(Event event) {
    }
}
