/*
 * A two-sprite progress bar. Each setter stores its value and re-runs layout, which sizes the
 * background to the bar and fills the inner area in proportion to the progress.
 */
package rs.lib.mp.ui.control;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Sprite;

/**
 * A horizontal progress bar: a background strip and, inset by the padding, a bar filled to the
 * progress percent (0..100).
 */
public class ProgressBar extends DisplayContainer {
    private final Sprite background = new Sprite();
    private final Sprite bar = new Sprite();
    private float padding;
    private float progress;
    private float width;
    private float height;

    public ProgressBar() {
        addChild(background);
        addChild(bar);
        // Lays out with zero size until setSize is called.
        layout();
    }

    public void setColor(int color) {
        bar.setColor(color);
    }

    public void setBackgroundColor(int color) {
        background.setColor(color);
    }

    public void setPadding(float value) {
        padding = value;
        layout();
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float percent) {
        // Clamped: 150 becomes 100 and -5 becomes 0.
        progress = Math.max(0f, Math.min(100f, percent));
        layout();
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        layout();
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    /** The filled part's width. */
    public float getBarWidth() {
        return bar.getWidth();
    }

    private void layout() {
        background.setSize(width, height);
        bar.setX(padding);
        bar.setY(padding);
        // With a width of 200, padding 4 and progress 50, the inner width is 192 and the bar is 96
        // wide. A height of 20 gives a bar 12 high.
        float inner = Math.max(0f, width - 2 * padding);
        bar.setSize(inner * progress / 100f, Math.max(0f, height - 2 * padding));
    }
}
