/*
 * Base class for animations driven by outside ticks. Subclasses override doStart, doTick, doCancel
 * and doFinish, while start, cancel, finish and tick keep the running state. finish is the single
 * exit point, reached by cancel or by a subclass ending itself. It notifies the finish signal,
 * then the FinishCallback, then the function callback. A finished script may be started again.
 */
package app.script;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.time.Ticker;

/**
 * A piece of animation that runs from start() until it finishes by itself or is cancelled. While
 * it runs and plays, tick(delta) advances it. When it ends, onFinishSignal is dispatched and the
 * finish callbacks are called.
 */
public class AnimationScript {

    /** Called once when the script ends. */
    public interface FinishCallback {
        void onFinish(ScriptEvent e);
    }

    /** Tells which script ended. */
    public static class ScriptEvent extends Event {
        public final AnimationScript script;
        /** Whether the script was cancelled, as it ended. */
        public final boolean isCancelled;

        public ScriptEvent(String type, AnimationScript script) {
            super(type);
            this.script = script;
            // Copied at construction, so listeners see the cancel state of this end even if the
            // script is restarted afterwards.
            isCancelled = script.isCancelled;
        }
    }

    public boolean isRunning;
    public boolean isCancelled;
    /** A script this one runs inside it, if any. */
    public AnimationScript subScript;
    public FinishCallback onFinishCallback;
    public final EventDispatcher<ScriptEvent> onFinishSignal = new EventDispatcher<>();
    private Function0<Unit> onFinishCallbackFun;
    private boolean play = true;
    private Ticker ticker;

    public AnimationScript() {
    }

    public void start() {
        if (isRunning) {
            // A second start without a finish in between is an error; cancel the script first to
            // restart it.
            throw new IllegalStateException("script is running already, " + this);
        }
        isRunning = true;
        // Resets the flag left by an earlier cancelled run.
        isCancelled = false;
        doStart();
    }

    /** Stops a running script; it finishes as cancelled. */
    public void cancel() {
        if (!isRunning) {
            return;
        }
        // Set before finish so that the ScriptEvent built there reports the cancel.
        isCancelled = true;
        doCancel();
        finish();
    }

    /** Ends the running script. */
    protected void finish() {
        if (!isRunning) {
            return;
        }
        // Cleared before doFinish and the notifications, so a listener may call start again, and a
        // nested cancel or finish returns early.
        isRunning = false;
        doFinish();
        ScriptEvent e = new ScriptEvent("finish", this);
        onFinishSignal.dispatch(e);
        if (onFinishCallback != null) {
            onFinishCallback.onFinish(e);
        }
        if (onFinishCallbackFun != null) {
            onFinishCallbackFun.invoke();
        }
    }

    /** Advances the script by delta milliseconds while it runs and plays. */
    public void tick(long delta) {
        // While paused, deltas are dropped rather than stored, so paused time is not caught up on
        // resume.
        if (isRunning && play) {
            doTick(delta);
        }
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        this.play = play;
        // Pausing passes down the whole chain of subScripts.
        if (subScript != null) {
            subScript.setPlay(play);
        }
    }

    public Ticker getTicker() {
        return ticker;
    }

    public void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    public final Function0<Unit> getOnFinishCallbackFun() {
        return onFinishCallbackFun;
    }

    public final void setOnFinishCallbackFun(Function0<Unit> f) {
        onFinishCallbackFun = f;
    }

    protected void doStart() {
    }

    protected void doCancel() {
    }

    protected void doFinish() {
    }

    protected void doTick(long delta) {
    }
}
