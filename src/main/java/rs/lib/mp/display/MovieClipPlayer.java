/*
 * Drives a MovieClip from a RepeatTimer: every tick calls nextFrame, which advances the clip one
 * frame through gotoAndStop. The frame rate sets the timer delay, and setPlay starts or stops the
 * timer. The listener is registered on the player's own timer, which dispose releases.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.RepeatTimer;

/**
 * Plays a MovieClip: while playing it shows the next frame frameRate times a second, from the
 * last frame back to the first when looping, else it stops there.
 */
public class MovieClipPlayer {
    private final MovieClip clip;
    /**
     * 50 ms matches the default rate of 20 frames a second.
     */
    private final RepeatTimer timer = new RepeatTimer(50);
    private final EventListener<Event> onTick = e -> nextFrame();
    private boolean looping;
    private int frameRate = 20;

    public MovieClipPlayer(MovieClip clip) {
        this.clip = clip;
        timer.onTick.add(onTick);
    }

    public void setLooping(boolean value) {
        looping = value;
    }

    public int getFrameRate() {
        return frameRate;
    }

    /** Frames a second; 0 or less holds the current frame. */
    public void setFrameRate(int value) {
        frameRate = value;
        if (value > 0) {
            // The delay is in whole milliseconds: 20 fps gives 50 ms, 30 fps gives 33 ms, and
            // above 1000 fps it clamps to 1 ms.
            timer.setDelay(Math.max(1, 1000 / value));
        }
    }

    public boolean isPlay() {
        return timer.isRunning();
    }

    public void setPlay(boolean value) {
        // Asking to play with a rate of 0 or less keeps the timer stopped.
        timer.setRunning(value && frameRate > 0);
    }

    private void nextFrame() {
        int n = clip.getTotalFrames();
        if (n == 0) {
            return;
        }
        int next = clip.getCurrentFrame() + 1;
        // Past the last frame, looping wraps to frame 0. Without looping the timer stops and the
        // clip stays on the last frame.
        if (next >= n) {
            if (!looping) {
                timer.stop();
                return;
            }
            next = 0;
        }
        clip.gotoAndStop(next);
    }

    public void dispose() {
        timer.dispose();
    }
}
