/*
 * Keeps an ordered child list along with each child's parent and stage links. Adding and removing
 * go through addChildAt() and removeChild(), which fire the child's hooks and pass the stage down.
 * setStage(), updateTransform(), colour-transform invalidation, touch search and disposal all walk
 * the children, in the order each method states.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

import rs.lib.mp.color.ColorUtils;

/**
 * A display object with children, drawn in list order (the last child on top).
 */
public class DisplayContainer extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    /**
     * Scratch result of concat, kept and reused, so each getCompositeColorTransform() call may
     * overwrite the array that an earlier call returned.
     */
    private float[] compositeColorTransform;

    public DisplayContainer() {
    }

    /**
     * The live list is returned; changing it directly skips the parent, stage and hook bookkeeping
     * of addChildAt() and removeChild().
     */
    public final List<DisplayObject> getChildren() {
        return children;
    }

    public final DisplayObject getChildAt(int index) {
        return children.get(index);
    }

    public final int getChildIndex(DisplayObject child) {
        return children.indexOf(child);
    }

    /**
     * Searches direct children only; children without a name are skipped, and a null name throws.
     */
    public final DisplayObject getChildByNameOrNull(String name) {
        for (int i = 0, n = children.size(); i < n; i++) {
            DisplayObject child = children.get(i);
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    public final DisplayObject getChildByName(String name) {
        DisplayObject child = getChildByNameOrNull(name);
        if (child == null) {
            throw new IllegalStateException("child not found, name=" + name);
        }
        return child;
    }

    public void addChild(DisplayObject child) {
        // Re-adding a current child moves it to the top: with [a, b, c], addChild(a) uses index 2
        // and gives [b, c, a].
        addChildAt(child, child.parent == this ? children.size() - 1 : children.size());
    }

    /**
     * Inserts the child at the index. A child of this container is moved there; a child of
     * another container is removed from it first.
     */
    public void addChildAt(DisplayObject child, int index) {
        if (child == this) {
            throw new IllegalArgumentException("can't add a container to itself");
        }
        if (child.parent == this) {
            int current = children.indexOf(child);
            if (current == index) {
                return;
            }
            // The index applies to the list after removal, and a move fires no hooks.
            children.remove(current);
            children.add(index, child);
            return;
        }
        if (child.parent != null) {
            // The old parent detaches the child fully, running its stage and removal hooks, before
            // it joins this list.
            child.parent.removeChild(child);
        }
        children.add(index, child);
        child.parent = this;
        // doAdded() runs with the parent already set; the stage follows only when this container
        // has one.
        child.doAdded();
        child.invalidateColorTransform();
        Stage stage = getStage();
        if (stage != null) {
            child.setStage(stage);
        }
    }

    public void removeChild(DisplayObject child) {
        int index = children.indexOf(child);
        if (index == -1) {
            return;
        }
        children.remove(index);
        // The parent link is cleared before the stage, so doStageRemoved() runs before doRemoved()
        // and already sees no parent.
        child.parent = null;
        child.setStage(null);
        child.doRemoved();
    }

    public final void removeChildren() {
        // Removing from the end keeps the remaining indices valid while the list shrinks.
        for (int i = children.size() - 1; i >= 0; i--) {
            removeChild(children.get(i));
        }
    }

    @Override
    public void setStage(Stage stage) {
        if (getStage() == stage) {
            return;
        }
        if (stage == null) {
            // Detaching goes children first, from the last one, so each child leaves the stage
            // before its container does.
            for (int i = children.size() - 1; i >= 0; i--) {
                children.get(i).setStage(null);
            }
            super.setStage(null);
            return;
        }
        // Attaching sets this container's stage first, so its doStageAdded() and its children see
        // it on the stage.
        super.setStage(stage);
        // doStageAdded() may add children, which then get the stage already.
        for (int i = 0; i < children.size(); i++) {
            children.get(i).setStage(stage);
        }
    }

    /** This container's colour transform combined with those of its ancestors, or null. */
    public float[] getCompositeColorTransform() {
        // With no transform on this container or any ancestor the result is null; when only one is
        // present, that array itself is returned uncombined.
        float[] own = getColorTransform();
        float[] parentComposite = parent != null ? parent.getCompositeColorTransform() : null;
        if (parentComposite == null) {
            return own;
        }
        if (own == null) {
            return parentComposite;
        }
        if (compositeColorTransform == null) {
            compositeColorTransform = ColorUtils.createTransform();
        }
        return ColorUtils.concat(own, parentComposite, compositeColorTransform);
    }

    @Override
    protected void invalidateColorTransform() {
        // Passes the invalidation to every descendant; the base DisplayObject version does
        // nothing.
        for (int i = 0, n = children.size(); i < n; i++) {
            children.get(i).invalidateColorTransform();
        }
    }

    @Override
    public void updateTransform() {
        // The container's own world transform is computed before its children's, since each child
        // multiplies by its parent's.
        super.updateTransform();
        for (int i = 0, n = children.size(); i < n; i++) {
            children.get(i).updateTransform();
        }
    }

    @Override
    DisplayObject findTouchTarget(float globalX, float globalY, Point temp) {
        if (!isVisible()) {
            return null;
        }
        Rectangle clip = getClipRect();
        if (clip != null) {
            // The clip rectangle is tested in this container's local space; a point outside it
            // hides every child from touch.
            globalToLocal(temp.set(globalX, globalY), temp);
            if (!clip.contains(temp.x, temp.y)) {
                return null;
            }
        }
        // Children are asked from the last one down, so the child drawn on top is asked first.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject target = children.get(i).findTouchTarget(globalX, globalY, temp);
            if (target != null) {
                return target;
            }
        }
        // The container tests itself only when no child is hit.
        return super.findTouchTarget(globalX, globalY, temp);
    }

    @Override
    void disposeChildren() {
        // Disposing a child removes it from this list, so the index check guards against the list
        // having shrunk by more than one.
        doBeforeChildrenDispose();
        for (int i = children.size() - 1; i >= 0; i--) {
            if (i < children.size()) {
                children.get(i).dispose();
            }
        }
    }

    protected void doBeforeChildrenDispose() {
    }
}
