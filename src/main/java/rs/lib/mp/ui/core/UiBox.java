/*
 * A display container with a width and height that start unset, as NaN. invalidate marks the box,
 * and updateTransform validates it while its content is visible, running doLayout then doValidate.
 * Content visibility follows stage presence, visibility and disposal. Play is visibility combined
 * with the play flag, and each change is reported once through the subclass hooks, visibility
 * before play.
 */
package rs.lib.mp.ui.core;

import rs.lib.mp.display.DisplayContainer;

/**
 * A laid-out container with bounds. invalidate() asks for validation, which runs doLayout() and
 * doValidate() before the next frame is drawn, while the content is visible. The content is visible
 * while the box is on the stage and visible; it plays while it is visible and set to play.
 * Subclasses learn of both through doContentVisible() and doContentPlay().
 */
public class UiBox extends DisplayContainer {
    /**
     * NaN means the size is not set yet, and subclasses such as ButtonControl test for it.
     */
    private float width = Float.NaN;
    private float height = Float.NaN;
    /**
     * Starts true, so the first visible frame lays the box out.
     */
    private boolean invalid = true;
    private boolean play = true;
    private boolean contentVisible;
    private boolean contentPlay;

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
        // Without the NaN check, setting NaN to NaN would invalidate on every call, since NaN !=
        // NaN.
        if (same(this.width, width) && same(this.height, height)) {
            return;
        }
        this.width = width;
        this.height = height;
        invalidate();
    }

    public void setBounds(float x, float y, float width, float height) {
        setX(x);
        setY(y);
        setSize(width, height);
    }

    private static boolean same(float a, float b) {
        return a == b || (Float.isNaN(a) && Float.isNaN(b));
    }

    public final boolean isInvalid() {
        return invalid;
    }

    public void invalidate() {
        invalid = true;
    }

    /** Validates now if validation was requested. */
    public void validate() {
        // A disposed box never lays out again.
        if (!invalid || isDisposed()) {
            return;
        }
        // The flag is cleared before doLayout, so an invalidate during layout asks for another
        // pass.
        invalid = false;
        doLayout();
        doValidate();
    }

    public final void apply() {
        validate();
    }

    protected void doLayout() {
    }

    protected void doValidate() {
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

    public boolean isContentVisible() {
        return contentVisible;
    }

    public final boolean isContentPlay() {
        return contentPlay;
    }

    protected void setContentVisible(boolean visible) {
        if (contentVisible == visible) {
            return;
        }
        contentVisible = visible;
        // The subclass learns of visibility before play changes.
        doContentVisible(visible);
        updateContentPlay();
    }

    protected void doContentVisible(boolean visible) {
    }

    protected void doContentPlay(boolean play) {
    }

    private void updateContentVisible() {
        // Includes !isDisposed(), so a disposed box stays hidden even if it is visible and on a
        // stage.
        setContentVisible(getStage() != null && isVisible() && !isDisposed());
    }

    private void updateContentPlay() {
        // Play needs both visible content and the play flag, so setPlay(true) on a hidden box
        // reports nothing.
        boolean value = contentVisible && play;
        if (contentPlay != value) {
            contentPlay = value;
            doContentPlay(value);
        }
    }

    @Override
    protected void doStageAdded() {
        super.doStageAdded();
        // Runs after super, so the stage is set when visibility is computed.
        updateContentVisible();
    }

    @Override
    protected void doStageRemoved() {
        // Content is hidden while the stage is still attached.
        setContentVisible(false);
        super.doStageRemoved();
    }

    @Override
    protected void doVisibleChange(boolean visible) {
        super.doVisibleChange(visible);
        updateContentVisible();
    }

    @Override
    public void updateTransform() {
        // Hidden boxes keep their request until they become visible again.
        if (invalid && contentVisible) {
            validate();
        }
        super.updateTransform();
    }

    @Override
    public void dispose() {
        if (isDisposed()) {
            return;
        }
        // Subclasses get their hide and stop callbacks before the container is disposed.
        setContentVisible(false);
        super.dispose();
    }
}
