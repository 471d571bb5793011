/*
 * An animation script that runs one Runnable and then finishes. With no timer set, starting the
 * script runs the callback at once; otherwise the timer is reset and started.
 */
package app.script;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.RepeatTimer;

public class CallbackScript extends AnimationScript {
    public Runnable callback;
    private RepeatTimer timer;
    private EventListener listener = new EventListener<Event>() {
        @Override
        public void onEvent(Event event) {
            runCallback();
        }
    };

    public CallbackScript(Runnable runnable) {
        this.callback = runnable;
    }

    private void runCallback() {
        Runnable runnable = this.callback;
        if (runnable != null) {
            runnable.run();
        }
        // The callback may cancel the script, and then finish is skipped so a cancelled script
        // isn't also finished.
        if (this.isCancelled) {
            return;
        }
        finish();
    }

    @Override
    protected void doStart() {
        RepeatTimer repeatTimer = this.timer;
        if (repeatTimer == null) {
            runCallback();
            return;
        }
        repeatTimer.reset();
        this.timer.start();
    }
}
