/*
 * Holds one display node's local state and derives its world state from the parent.
 * updateTransform() writes the world transform and alpha going down the tree, while
 * localToGlobal() and globalToLocal() bring the ancestor chain up to date themselves. Transforms
 * are six floats, with x' = m[0]x + m[1]y + m[2] and y' = m[3]x + m[4]y + m[5]. Stage attachment,
 * colour transforms, touch testing and disposal run through protected hooks that subclasses
 * override, and DisplayContainer sets parent when it adds and removes children.
 */
package rs.lib.mp.display;

import rs.lib.mp.color.ColorUtils;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.thread.ThreadController;

/**
 * A node of the 2D display tree drawn by the GL stage. It keeps its local transform (position,
 * scale, rotation about a pivot), alpha, visibility, an optional clip rectangle, an optional
 * colour transform and the touch settings. The world transform is computed top-down by
 * {@link Stage#updateTransform()} once per frame.
 */
public class DisplayObject {
    /**
     * Public so that containers compare it directly in getChildByNameOrNull().
     */
    public String name;
    public DisplayContainer parent;
    /** Free payload for owners of the object. */
    public Object data;
    /** Distance of the object in the landscape, in meters, NaN when not set. */
    public float distance = Float.NaN;

    /** True while the object is receiving doStageAdded(). */
    protected boolean addingToStage;

    /**
     * Listeners run after doMotion() for each dispatched pointer event.
     */
    public final EventDispatcher<MouseEvent> onMotion = new EventDispatcher<>();

    private float x;
    private float y;
    private float scaleX = 1f;
    private float scaleY = 1f;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean interactive;
    /**
     * NaN until set; this class only stores it.
     */
    private float pseudoZ = Float.NaN;
    private Rectangle hitRect;
    private Rectangle clipRect;
    private float[] colorTransform;
    private Stage stage;
    private boolean disposed;

    /**
     * Reused: each getLocalTransform() call overwrites this same array and returns it.
     */
    private final float[] localTransform = MatrixMath.INSTANCE.createMatrix();
    /**
     * Written by updateTransform() and updateTransformChain(), and read by the children and by the
     * coordinate mappings.
     */
    private final float[] worldTransform = MatrixMath.INSTANCE.createMatrix();
    /**
     * The product of the alphas from the root down, valid as of the last updateTransform().
     */
    private float worldAlpha = 1f;

    // Identity

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public final DisplayContainer getParent() {
        return parent;
    }

    // Geometry

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public final void setPosition(float x, float y) {
        setX(x);
        setY(y);
    }

    /**
     * Reports scaleX alone, even when scaleY differs.
     */
    public float getScale() {
        return scaleX;
    }

    /**
     * Goes through the two setters so that subclass overrides of either still apply.
     */
    public void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
    }

    /** Rotation in radians, about the pivot. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    // Visibility

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        // Setting the current value again fires no doVisibleChange().
        if (this.visible == visible) {
            return;
        }
        this.visible = visible;
        doVisibleChange(visible);
    }

    /** Visible itself and every ancestor visible too. */
    public final boolean isWorldVisible() {
        // One invisible ancestor makes the object invisible in the world, whatever its own flag.
        DisplayObject dob = this;
        while (dob != null) {
            if (!dob.visible) {
                return false;
            }
            dob = dob.parent;
        }
        return true;
    }

    public final float getWorldAlpha() {
        return worldAlpha;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle clipRect) {
        this.clipRect = clipRect;
    }

    /**
     * The clip rectangles of this object and its ancestors intersected, in stage coordinates. A
     * zero-area rectangle when nothing clips.
     */
    public final Rectangle getWorldClipRect() {
        // A new Point and new Rectangles are allocated on every call.
        Rectangle result = null;
        Point p = new Point();
        DisplayObject dob = this;
        while (dob != null) {
            Rectangle r = dob.clipRect;
            if (r != null) {
                dob.localToGlobal(p.set(r.getX(), r.getY()), p);
                float left = p.x;
                float top = p.y;
                // Two opposite corners are mapped and the box they span is taken: a clip (0, 0,
                // 10, 10) on an object at x = 5 with scale 2 becomes (5, 0, 20, 20).
                dob.localToGlobal(p.set(r.getX() + r.getWidth(), r.getY() + r.getHeight()), p);
                Rectangle world = new Rectangle(Math.min(left, p.x), Math.min(top, p.y),
                        Math.abs(p.x - left), Math.abs(p.y - top));
                // Each ancestor's clip narrows the result, and intersect() writes into result
                // itself.
                result = result == null ? world : result.intersect(world, result);
            }
            dob = dob.parent;
        }
        return result != null ? result : new Rectangle(0f, 0f, 0f, 0f);
    }

    // Colour

    public float[] getColorTransform() {
        return colorTransform;
    }

    public void setColorTransform(float[] colorTransform) {
        // Copied: callers fill one shared scratch transform (Stage.getTempColorTransform) for many objects.
        if (colorTransform == null || colorTransform == this.colorTransform) {
            // Null clears the transform, and passing the array already held keeps it as it is,
            // which applyColorTransform() relies on.
            this.colorTransform = colorTransform;
        } else {
            if (this.colorTransform == null || this.colorTransform.length != colorTransform.length) {
                // A fresh array is made only when there is none or the length differs; otherwise
                // the held array is overwritten.
                this.colorTransform = new float[colorTransform.length];
            }
            System.arraycopy(colorTransform, 0, this.colorTransform, 0, colorTransform.length);
        }
        // Every call invalidates, even when nothing changed.
        invalidateColorTransform();
    }

    /** The colour transform, created as identity when there is none yet. */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            // The created identity is copied, so the array returned is the held copy, not the one
            // created.
            setColorTransform(ColorUtils.createTransform());
        }
        return colorTransform;
    }

    /** Tints the object with the rgb colour (0xRRGGBB), under the light of its parents. */
    public void setColorLight(int color) {
        // The colour is written into the held transform, made as identity first if missing, and
        // applyColorTransform() then passes the invalidation on.
        colorLight = color;
        ColorUtils.setColor(requestColorTransform(), color);
        applyColorTransform();
    }

    /** Call after changing the array that requestColorTransform() returned. */
    public void applyColorTransform() {
        // The held array is passed back to itself, so nothing is copied and only the invalidation
        // runs.
        setColorTransform(colorTransform);
    }

    protected void invalidateColorTransform() {
    }

    /**
     * 0xffffff until setColorLight() is called.
     */
    private int colorLight = 0xffffff;

    public int getColorLight() {
        return colorLight;
    }

    // Touch

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle hitRect) {
        this.hitRect = hitRect;
    }

    /** Tells if the point, in local coordinates, hits this object. */
    protected boolean hitTestLocal(float localX, float localY) {
        // Without a hit rectangle the object is never hit.
        return hitRect != null && hitRect.contains(localX, localY);
    }

    /** The topmost interactive object under the stage point, this object or a descendant. */
    DisplayObject findTouchTarget(float globalX, float globalY, Point temp) {
        // temp is reused for the mapped point, so the caller's Point is overwritten.
        if (!visible || !interactive) {
            return null;
        }
        globalToLocal(temp.set(globalX, globalY), temp);
        return hitTestLocal(temp.x, temp.y) ? this : null;
    }

    /** Passes a pointer event to this object: doMotion(), then the onMotion listeners. */
    public final void dispatchMotion(MouseEvent e) {
        // The subclass's handling in doMotion() comes before the listeners.
        doMotion(e);
        onMotion.dispatch(e);
    }

    protected void doMotion(MouseEvent e) {
    }

    // Stage and tree

    public Stage getStage() {
        return stage;
    }

    /**
     * Attaches this object (and its subtree) to the stage, or detaches it with null.
     * Containers call it for children that they add or remove.
     */
    public void setStage(Stage stage) {
        if (this.stage == stage) {
            return;
        }
        // The old stage is still set while doStageRemoved() runs, so the hook can reach it.
        if (this.stage != null) {
            doStageRemoved();
            this.stage = null;
        }
        if (stage != null) {
            // The new stage is set before doStageAdded() runs, and addingToStage is cleared even
            // when the hook throws.
            this.stage = stage;
            addingToStage = true;
            try {
                doStageAdded();
            } finally {
                addingToStage = false;
            }
        }
    }

    /** The controller of the thread that owns the stage (the GL thread), else the main one. */
    public ThreadController getThreadController() {
        Stage stage = this.stage;
        // Without a stage or a renderer, the main controller is used.
        if (stage != null && stage.getRenderer() != null) {
            return stage.getRenderer().getThreadController();
        }
        return ThreadController.main();
    }

    protected void doAdded() {
    }

    protected void doRemoved() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void doVisibleChange(boolean visible) {
    }

    // Transforms

    /** The local transform, from the position, scale, rotation and pivot. */
    public final float[] getLocalTransform() {
        float[] m = localTransform;
        float cos = 1f;
        float sin = 0f;
        // Zero rotation skips cos and sin and keeps the identity values.
        if (rotation != 0f) {
            cos = (float) Math.cos(rotation);
            sin = (float) Math.sin(rotation);
        }
        float sx = getScaleX();
        float sy = getScaleY();
        m[0] = cos * sx;
        m[1] = -sin * sy;
        m[3] = sin * sx;
        m[4] = cos * sy;
        // The translation makes the pivot land on (x, y): with pivot (10, 0), scale 2 and x = 100,
        // m[0] = 2 and m[2] = 80, so 2 * 10 + 80 = 100.
        m[2] = getX() - (m[0] * pivotX + m[1] * pivotY);
        m[5] = getY() - (m[3] * pivotX + m[4] * pivotY);
        return m;
    }

    /** The world transform as computed by the last updateTransform(). */
    public final float[] getWorldTransform() {
        return worldTransform;
    }

    /** Recomputes the world transform and alpha of this object from its parent. */
    public void updateTransform() {
        float[] local = getLocalTransform();
        // Reads the parent's world values as last computed, so the parent must be updated first,
        // as DisplayContainer.updateTransform() does.
        DisplayContainer p = parent;
        if (p == null) {
            // A root's world transform is its local one; only the six entries are copied.
            System.arraycopy(local, 0, worldTransform, 0, 6);
            worldAlpha = alpha;
        } else {
            MatrixMath.INSTANCE.multiply(p.getWorldTransform(), local, worldTransform);
            worldAlpha = p.getWorldAlpha() * alpha;
        }
    }

    /** Brings the world transforms of this object and its ancestors up to date. */
    final void updateTransformChain() {
        // Recomputes every ancestor on each call, so the cost grows with depth; unlike
        // updateTransform(), it leaves worldAlpha alone.
        DisplayContainer p = parent;
        if (p != null) {
            p.updateTransformChain();
        }
        float[] local = getLocalTransform();
        if (p == null) {
            System.arraycopy(local, 0, worldTransform, 0, 6);
        } else {
            MatrixMath.INSTANCE.multiply(p.getWorldTransform(), local, worldTransform);
        }
    }

    /** Maps a local point to stage coordinates; in and out may be the same point. */
    public final Point localToGlobal(Point in, Point out) {
        updateTransformChain();
        float[] m = worldTransform;
        // The input is read into locals before out is written, which lets in and out be one Point.
        float px = in.x;
        float py = in.y;
        out.x = m[0] * px + m[1] * py + m[2];
        out.y = m[3] * px + m[4] * py + m[5];
        return out;
    }

    /** A length in this object's space measured on the stage (along x). */
    public final float distanceLocalToGlobal(float d) {
        // With a scale of 2 along the chain, d = 5 gives 10; a rotation does not change the
        // result.
        Point a = localToGlobal(new Point(0f, 0f), new Point());
        Point b = localToGlobal(new Point(d, 0f), new Point());
        return (float) Math.hypot(b.x - a.x, b.y - a.y);
    }

    public final Point localToGlobal(Point p) {
        return localToGlobal(p, new Point());
    }

    /** Maps a stage point to local coordinates; in and out may be the same point. */
    public final Point globalToLocal(Point in, Point out) {
        updateTransformChain();
        float[] m = worldTransform;
        // Inverts the 2x2 part and applies it to the offset from the translation: with scale 2 and
        // translation (80, 0), the stage point (100, 0) maps to local x = 2 * 20 / 4 = 10.
        float det = m[0] * m[4] - m[1] * m[3];
        float dx = in.x - m[2];
        float dy = in.y - m[5];
        // A zero determinant, as with a zero scale, has no inverse and gives NaN coordinates.
        if (det == 0f) {
            out.x = Float.NaN;
            out.y = Float.NaN;
            return out;
        }
        out.x = (m[4] * dx - m[1] * dy) / det;
        out.y = (m[0] * dy - m[3] * dx) / det;
        return out;
    }

    public final Point globalToLocal(Point p) {
        return globalToLocal(p, new Point());
    }

    // Disposal

    public final boolean isDisposed() {
        return disposed;
    }

    /** Releases the children while it is still on the stage, then removes the object from its parent and releases it. */
    public void dispose() {
        // The flag is set first, so a dispose() reached again during disposal returns at once.
        if (disposed) {
            return;
        }
        disposed = true;
        disposeChildren();
        if (parent != null) {
            // Removal from the parent clears the stage and runs doRemoved() before doDispose().
            parent.removeChild(this);
        }
        doDispose();
    }

    /**
     * Overridden by DisplayContainer to dispose its children.
     */
    void disposeChildren() {
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        // Gives the simple class name, with the name in parentheses when one is set.
        return getClass().getSimpleName() + (name != null ? "(" + name + ")" : "");
    }
}
