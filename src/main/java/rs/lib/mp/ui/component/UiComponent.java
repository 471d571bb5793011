package rs.lib.mp.ui.component;

import rs.lib.mp.display.DisplayContainer;

/**
 * A container with a size that lays itself out. The size is NaN until set. A layout request
 * (invalidate) is carried out by apply(), which the stage calls every frame. The content is
 * visible while the component is on the stage and visible, and it plays while it is visible and
 * set to play.
 */
public class UiComponent extends DisplayContainer {
    private float width = Float.NaN;
    private float height = Float.NaN;
    private boolean invalid = true;
    private boolean play = true;
    private boolean contentVisible;
    private boolean contentPlay;

    public UiComponent() {
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setWidth(float width) {
        setSize(width, height);
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        if (sameFloat(this.width, width) && sameFloat(this.height, height)) {
            return;
        }
        this.width = width;
        this.height = height;
        invalidate();
    }

    private static boolean sameFloat(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    public final boolean isInvalid() {
        return invalid;
    }

    public void invalidate() {
        invalid = true;
    }

    /** Lays out now if a layout was requested. */
    public void apply() {
        if (!invalid) {
            return;
        }
        invalid = false;
        doLayout();
    }

    protected void doLayout() {
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        if (this.play == play) {
            return;
        }
        this.play = play;
        updateContentPlay();
    }

    public final boolean isContentVisible() {
        return contentVisible;
    }

    public final boolean isContentPlay() {
        return contentPlay;
    }

    protected void doContentVisible(boolean visible) {
    }

    protected void doContentPlay(boolean play) {
    }

    private void updateContentVisible() {
        boolean value = getStage() != null && isVisible() && !isDisposed();
        if (contentVisible != value) {
            contentVisible = value;
            doContentVisible(value);
        }
        updateContentPlay();
    }

    private void updateContentPlay() {
        boolean value = contentVisible && play;
        if (contentPlay != value) {
            contentPlay = value;
            doContentPlay(value);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        updateContentVisible();
    }

    @Override
    protected void doStageRemoved() {
        contentVisible = false;
        doContentVisible(false);
        updateContentPlay();
        super.doStageRemoved();
    }

    @Override
    protected void doVisibleChange(boolean visible) {
        super.doVisibleChange(visible);
        updateContentVisible();
    }

    @Override
    public void updateTransform() {
        if (invalid && contentVisible) {
            apply();
        }
        super.updateTransform();
    }
}
