/*
 * Measures, searches and edits the display tree. measureSize walks an object and its visible
 * descendants, carrying the product of local transforms down so that every sprite corner and
 * hit-rectangle corner is mapped into the root's own space, and grows a min/max box from those
 * points. findChildByPath descends one name at a time. setChildVisible shows or hides a child by
 * adding it to the container or removing it, not by a flag.
 */
package rs.lib.mp.display;

/**
 * Helpers over the display tree.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The size of the object's content in its own coordinates (the bounds of its sprites and hit
     * rectangles), written into out.
     */
    public static Point measureSize(DisplayObject dob, Point out) {
        // Laid out as [minX, minY, maxX, maxY]; starting at +infinity and -infinity lets the first
        // point set all four entries.
        float[] bounds = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
                Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
        // The root's own transform is left out (identity), so the size is in the root's local
        // coordinates.
        addBounds(dob, MatrixMath.INSTANCE.createMatrix(), bounds);
        // Still inverted only when no point was added: no quad, no hit rect and no visible child
        // with either, which gives 0 x 0.
        if (bounds[0] > bounds[2]) {
            return out.set(0f, 0f);
        }
        return out.set(bounds[2] - bounds[0], bounds[3] - bounds[1]);
    }

    public static float computeWidth(DisplayObject dob) {
        // Allocates a new Point on every call; callers that measure often can pass their own Point
        // to measureSize.
        return measureSize(dob, new Point()).x;
    }

    public static float getHeight(DisplayObject dob) {
        return measureSize(dob, new Point()).y;
    }

    /**
     * m maps dob's local coordinates to the root's. A hit rect larger than the quad widens the
     * result, because both sets of corners are added.
     */
    private static void addBounds(DisplayObject dob, float[] m, float[] bounds) {
        if (dob instanceof Sprite) {
            float[] v = ((Sprite) dob).getVertices();
            for (int i = 0; i < 8; i += 2) {
                addPoint(m, v[i], v[i + 1], bounds);
            }
        }
        Rectangle hit = dob.getHitRect();
        if (hit != null) {
            addPoint(m, hit.getX(), hit.getY(), bounds);
            addPoint(m, hit.getX() + hit.getWidth(), hit.getY(), bounds);
            addPoint(m, hit.getX(), hit.getY() + hit.getHeight(), bounds);
            addPoint(m, hit.getX() + hit.getWidth(), hit.getY() + hit.getHeight(), bounds);
        }
        if (dob instanceof DisplayContainer) {
            for (DisplayObject child : ((DisplayContainer) dob).getChildren()) {
                // A hidden child adds nothing, and neither does its subtree. The root itself
                // counts even when it is hidden.
                if (!child.isVisible()) {
                    continue;
                }
                // Parent matrix times child local matrix, so the child's transform is applied
                // first. A fresh matrix per child leaves m unchanged for the next sibling.
                float[] childMatrix = MatrixMath.INSTANCE.multiply(m, child.getLocalTransform(),
                        MatrixMath.INSTANCE.createMatrix());
                addBounds(child, childMatrix, bounds);
            }
        }
    }

    private static void addPoint(float[] m, float x, float y, float[] bounds) {
        // Affine map of (x, y) by m. For example, m = [2,0,10, 0,1,0] maps (3,4) to (16,4).
        float tx = m[0] * x + m[1] * y + m[2];
        float ty = m[3] * x + m[4] * y + m[5];
        bounds[0] = Math.min(bounds[0], tx);
        bounds[1] = Math.min(bounds[1], ty);
        bounds[2] = Math.max(bounds[2], tx);
        bounds[3] = Math.max(bounds[3], ty);
    }

    /** Finds a descendant by a path of child names separated by "/". */
    public static DisplayObject findChildByPath(DisplayContainer container, String path) {
        DisplayObject dob = container;
        // Each name is looked up in the object the previous step found. For "a/b" the method finds
        // child a, then a's child b. A missing child gives null, and so does a non-container
        // reached before the last name.
        for (String name : path.split("/")) {
            if (!(dob instanceof DisplayContainer)) {
                return null;
            }
            dob = ((DisplayContainer) dob).getChildByNameOrNull(name);
            if (dob == null) {
                return null;
            }
        }
        return dob;
    }

    /**
     * Shows or hides a child by adding it to the container (at index, or on top when index is
     * out of range) or removing it.
     */
    public static void setChildVisible(DisplayContainer container, DisplayObject child, boolean visible, int index) {
        // Membership is judged by the parent alone, so repeating a call with the same visible
        // value does nothing.
        boolean isChild = child.parent == container;
        if (visible == isChild) {
            return;
        }
        if (!visible) {
            container.removeChild(child);
            return;
        }
        int n = container.getChildren().size();
        // With 3 children, index 1 inserts between the first two; index 3 or -1 appends on top.
        container.addChildAt(child, index < 0 || index > n ? n : index);
    }
}
