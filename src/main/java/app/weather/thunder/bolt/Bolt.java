/*
 * Schedules one lightning bolt's flash start, flash end, optional thunder sound and finish as
 * delayed callbacks on the thread that created it, or on the main thread when that has no
 * controller. start() posts them all at once, each delay measured from the call; each callback
 * flips the bolt's state and notifies its own listener list. dispose() cancels the pending
 * callbacks and drops the listeners, so a disposed bolt falls silent and cannot be started again.
 */
package app.weather.thunder.bolt;

import java.util.ArrayList;

import rs.lib.mp.sound.SoundChannel;
import rs.lib.mp.thread.ThreadController;

/**
 * One lightning bolt: after {@code lag} ms it flashes for {@code duration} ms; its thunder (when it
 * was given a sound) sounds {@code distance} ms after the flash starts. The bolt finishes once
 * both the flash and the thunder are over. {@link #pan} (-1 left .. 1 right) places it in the sky.
 */
public final class Bolt {
    public interface BoltListener {
        void onBolt(Bolt bolt);
    }

    /**
     * A counter shared by all bolts; each new bolt takes the next number, so uins read bolt1,
     * bolt2 and so on.
     */
    private static long nextUin = 1;

    private final String uin;
    private final float strength;
    private final long distance;
    private final long duration;
    private final long lag;
    /** Where the bolt strikes, -1 (left) .. 1 (right). */
    public float pan;
    private SoundChannel soundChannel;
    private String soundAsset;
    private float soundVolume = 1f;
    private float soundPan;
    private final ArrayList<BoltListener> flashStartListeners = new ArrayList<>();
    private final ArrayList<BoltListener> flashEndListeners = new ArrayList<>();
    private final ArrayList<BoltListener> finishListeners = new ArrayList<>();
    /**
     * Captured in the constructor; all scheduling and cancelling go through it, so the callbacks
     * run on that thread.
     */
    private final ThreadController thread;
    /**
     * True from start() to the finish; guards against a second start while running.
     */
    private boolean active;
    private boolean flashing;
    private boolean disposed;
    /**
     * Kept as fields so that dispose() cancels exactly the Runnable objects that start() posted.
     */
    private final Runnable flashStart = this::onFlashStart;
    private final Runnable flashEnd = this::onFlashEnd;
    private final Runnable thunder = this::onThunder;
    private final Runnable finish = this::onFinish;

    public Bolt(float strength, long distance, long duration, long lag) {
        this.uin = "bolt" + (nextUin++);
        this.strength = strength;
        this.distance = distance;
        this.duration = duration;
        this.lag = lag;
        ThreadController current = ThreadController.current();
        this.thread = current != null ? current : ThreadController.main();
    }

    public String getUin() {
        return uin;
    }

    /**
     * The same value as pan.
     */
    public float getX() {
        return pan;
    }

    public float getStrength() {
        return strength;
    }

    /** While it flashes. */
    public boolean isActive() {
        // Reports the flash, not the run: false before the lag has passed and again after the
        // flash ends.
        return flashing;
    }

    /** From start() to its finish. */
    public boolean isRunning() {
        return active;
    }

    public void setSoundChannel(SoundChannel channel) {
        soundChannel = channel;
    }

    public void setSoundAsset(String path) {
        soundAsset = path;
    }

    public void setSoundVolume(float volume) {
        soundVolume = volume;
    }

    public void setSoundPan(float value) {
        soundPan = value;
    }

    public void addFlashStartListener(BoltListener listener) {
        flashStartListeners.add(listener);
    }

    public void addFlashEndListener(BoltListener listener) {
        flashEndListeners.add(listener);
    }

    public void addFinishListener(BoltListener listener) {
        finishListeners.add(listener);
    }

    public void start() {
        // Calling start again while running, or after dispose, does nothing.
        if (active || disposed) {
            return;
        }
        active = true;
        // Times from now, for example lag 100, duration 200, distance 1500: the flash lasts from
        // 100 to 300, thunder sounds at 1600 and the finish comes at 1600, the later of the two.
        thread.postDelayed(flashStart, lag);
        thread.postDelayed(flashEnd, lag + duration);
        // Thunder is scheduled only when a channel and an asset were both set before start;
        // setting them later does not affect this run.
        if (soundChannel != null && soundAsset != null) {
            thread.postDelayed(thunder, lag + distance);
        }
        // The finish waits for the longer of the flash and the thunder delay, even when no thunder
        // is scheduled.
        thread.postDelayed(finish, lag + Math.max(duration, distance));
    }

    private void onFlashStart() {
        flashing = true;
        notify(flashStartListeners);
    }

    private void onFlashEnd() {
        flashing = false;
        notify(flashEndListeners);
    }

    private void onThunder() {
        // Plays with the volume and sound pan set by now; the sound pan is separate from the pan
        // field that places the flash.
        soundChannel.play(soundAsset, soundVolume, soundPan);
    }

    private void onFinish() {
        active = false;
        notify(finishListeners);
    }

    private void notify(ArrayList<BoltListener> listeners) {
        // Iterates over a copy, so a listener may add listeners while being notified without
        // disturbing the loop.
        for (BoltListener listener : new ArrayList<>(listeners)) {
            listener.onBolt(this);
        }
    }

    /** Stops the bolt where it is; no more events come from it. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        thread.removeCallbacks(flashStart);
        thread.removeCallbacks(flashEnd);
        thread.removeCallbacks(thunder);
        thread.removeCallbacks(finish);
        // Both flags are reset so isRunning and isActive read false at once, even mid-flash, and
        // no flash-end notification follows.
        active = false;
        flashing = false;
        flashStartListeners.clear();
        flashEndListeners.clear();
        finishListeners.clear();
    }

    @Override
    public String toString() {
        return uin;
    }
}
