/*
 * Roots the display tree: it holds the surface size, the renderer and a UiManager made on first
 * use, and it routes touches. handleTouchEvent first offers each event to onTouch listeners. It
 * then picks a target on a down and bubbles that down and every later move and up from the target
 * through its ancestors, stopping at the first one that consumes the event. Up or cancel ends the
 * lock on the target. The thread controller comes from the renderer when it has one.
 */
package rs.lib.mp.display;

import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.render.Renderer;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.ui.core.UiManager;

/**
 * The root of the display tree that a renderer draws. It has the size of the GL surface and
 * passes pointer events to the topmost interactive object under the pointer, then up through
 * its ancestors until one consumes the event.
 */
public class Stage extends DisplayContainer {

    /** Makes the stage of a renderer. */
    public interface Factory {
        Stage create(Renderer renderer);
    }

    /**
     * Fires with a null payload after setSize changes the size.
     */
    public final EventDispatcher<Object> onResize = new EventDispatcher<>();
    public final EventDispatcher<Object> onHalfDayTick = new EventDispatcher<>();
    /** Every touch, before it goes to its target; a listener that consumes it keeps it from there. */
    public final EventDispatcher<MouseEvent> onTouch = new EventDispatcher<>();
    private Renderer renderer;
    private float width;
    private float height;
    private UiManager uiManager;
    private DisplayObject touchTarget;
    private long lastTouchTimeMs;
    private final Point tempPoint = new Point();

    public Stage() {
        name = "stage";
        setInteractive(true);
        // The stage registers itself as its own stage.
        setStage(this);
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public void setRenderer(Renderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public ThreadController getThreadController() {
        // Falls back to the main controller when no renderer is set or the renderer has no thread
        // controller.
        Renderer r = renderer;
        if (r != null && r.hasThreadController()) {
            return r.getThreadController();
        }
        return ThreadController.main();
    }

    public final float getWidth() {
        return width;
    }

    public final float getHeight() {
        return height;
    }

    public void setSize(int width, int height) {
        // The int arguments are compared with the float fields. An unchanged size dispatches
        // nothing, so onResize listeners run only on real changes.
        if (this.width == width && this.height == height) {
            return;
        }
        this.width = width;
        this.height = height;
        onResize.dispatch(null);
    }

    public final boolean isPortraitOrientation() {
        // A square surface counts as portrait.
        return height >= width;
    }

    public final EventDispatcher<Object> getOnHalfDayTick() {
        return onHalfDayTick;
    }

    public UiManager getUiManager() {
        // Kept until doDispose disposes it and clears the field.
        if (uiManager == null) {
            uiManager = new UiManager(this);
        }
        return uiManager;
    }

    public final long getLastTouchTimeMs() {
        return lastTouchTimeMs;
    }

    /**
     * A touch from the GL view. A down picks the target under the pointer, and the target keeps
     * the following moves and the up. The event goes to the target and then up through its
     * interactive ancestors, until one consumes it.
     */
    public void handleTouchEvent(PointerEvent e, long timeMs) {
        lastTouchTimeMs = timeMs;
        // Reset so that a flag left from earlier handling of the same event object does not stop
        // it.
        e.consumed = false;
        onTouch.dispatch(e);
        if (e.consumed) {
            return;
        }
        int action = e.getAction();
        // A target is picked on a down, when there is none, or when the old one has left this
        // stage. Otherwise moves and the up go to the down's target, even after the pointer has
        // left it.
        if (action == MouseEvent.ACTION_DOWN || touchTarget == null || touchTarget.getStage() != this) {
            touchTarget = findTouchTarget(e.getX(), e.getY(), tempPoint);
        }
        DisplayObject dob = touchTarget;
        // The walk stops as soon as a dispatch sets consumed. Non-interactive objects get no
        // dispatch, but the walk still continues through their parents.
        while (dob != null && !e.consumed) {
            if (dob.isInteractive()) {
                dob.dispatchMotion(e);
            }
            dob = dob.parent;
        }
        // Cleared after dispatch, so the next touch picks a fresh target.
        if (action == MouseEvent.ACTION_UP || action == MouseEvent.ACTION_CANCEL) {
            touchTarget = null;
        }
    }

    @Override
    protected boolean hitTestLocal(float localX, float localY) {
        // Any point inside the surface hits, whatever the children are.
        return localX >= 0f && localX < width && localY >= 0f && localY < height;
    }

    @Override
    protected void doDispose() {
        // The UI manager is disposed before the base class disposes the rest of the stage.
        if (uiManager != null) {
            uiManager.dispose();
            uiManager = null;
        }
        // Dropped so that the disposed stage no longer refers to its last target.
        touchTarget = null;
        super.doDispose();
    }

    /**
     * One array shared by all callers on this stage; a caller that keeps it after handing it over
     * sees whatever the next caller writes.
     */
    private final float[] tempColorTransform = rs.lib.mp.color.ColorUtils.createTransform();

    /** A colour transform to fill and hand over at once (setColorTransform copies it). */
    public final float[] getTempColorTransform() {
        return tempColorTransform;
    }
}
