/*
 * Shows one of several SubTextures through the Sprite it extends. gotoAndStop swaps the sprite's
 * texture, which also resizes the quad to that frame. The frames array is kept as given.
 */
package rs.lib.mp.display;

/**
 * A sprite that shows one of its frames (regions of an atlas) at a time.
 */
public class MovieClip extends Sprite {
    private final SubTexture[] frames;
    private int currentFrame;

    public MovieClip(SubTexture[] frames) {
        // With no frames the sprite starts without a texture and at size 0 x 0, and gotoAndStop
        // then does nothing.
        super(frames.length > 0 ? frames[0] : null);
        this.frames = frames;
    }

    public final int getTotalFrames() {
        return frames.length;
    }

    public final int getCurrentFrame() {
        return currentFrame;
    }

    /** Shows that frame (clamped to the frames there are) and stays on it. */
    public void gotoAndStop(int frame) {
        if (frames.length == 0) {
            return;
        }
        // With 5 frames, -1 shows frame 0 and 9 shows frame 4.
        currentFrame = Math.max(0, Math.min(frames.length - 1, frame));
        setSubTexture(frames[currentFrame]);
    }

    public void stop() {
    }
}
