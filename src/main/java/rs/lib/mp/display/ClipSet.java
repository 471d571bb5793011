/*
 * Shows one of several atlas regions through a single child Sprite: selectClip() swaps that
 * sprite's region, and the size getters multiply the sprite's size by this container's own scale.
 */
package rs.lib.mp.display;

/**
 * A set of atlas regions shown one at a time (selectClip); its size is the shown clip's, scaled.
 */
public class ClipSet extends DisplayContainer {
    private final SubTexture[] clips;
    private final Sprite body = new Sprite();

    public ClipSet(SubTexture[] clips) {
        this.clips = clips;
        addChild(body);
        // An empty array leaves the sprite without a region.
        if (clips.length > 0) {
            selectClip(0);
        }
    }

    public final SubTexture[] getClips() {
        return clips;
    }

    public final void selectClip(int index) {
        // An index outside the array throws ArrayIndexOutOfBoundsException.
        body.setSubTexture(clips[index]);
    }

    public final float getWidth() {
        return body.getWidth() * getScaleX();
    }

    public final float getHeight() {
        return body.getHeight() * getScaleY();
    }
}
