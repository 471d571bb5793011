/*
 * Keeps the projection parameters in public mutable fields. Set and setOriginY dispatch onChange,
 * while direct field writes and setFov do not. At one depth, project and unproject are exact
 * inverses, and setScreenHeight derives pivotZ from the field of view.
 */
package rs.lib.mp.projection;

import rs.lib.mp.event.EventDispatcher;

/**
 * Perspective from landscape world coordinates to screen coordinates. At depth pivotZ an object
 * has the scale "scale"; nearer objects grow and farther ones shrink, towards the vanishing
 * point (pivotX, pivotY).
 */
public class Projector {
    public float pivotX;
    public float pivotY;
    /**
     * With scale 1, an object at depth 1000 is drawn at its own size until set or setScreenHeight
     * changes this.
     */
    public float pivotZ = 1000f;
    public float scale = 1f;
    /** At the pivot depth, world y = 0 is drawn at screen y = -originY (0: world and screen y agree there). */
    public float originY;
    /** Vertical field of view of a camera projector, degrees (NaN: none, pivotZ is set directly). */
    private float fov = Float.NaN;
    /** Dispatched when the projection changes; listeners re-project. */
    public EventDispatcher<Object> onChange = new EventDispatcher<>();

    public Projector() {
    }

    public final float getPivotZ() {
        return pivotZ;
    }

    public final float getScale() {
        return scale;
    }

    /** Screen pixels per world metre at the pivot depth: the scale. */
    public final float getPixelsPerMeter() {
        // Returns the same value as getScale.
        return scale;
    }

    public void set(float pivotX, float pivotY, float pivotZ, float scale) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.scale = scale;
        // onChange is a public non-final field, so it is checked first.
        if (onChange != null) {
            onChange.dispatch(null);
        }
    }

    /** The scale of an object at depth z. */
    public final float scaleAt(float z) {
        // Example: pivotZ 1000 and scale 1 give 0.5 at depth 2000 and 2 at depth 500.
        return scale * pivotZ / z;
    }

    public final float projectX(float x, float z) {
        // Example: pivotX 500 and x 700 at depth 2000 give 600, because the offset from the
        // vanishing point halves.
        return pivotX + (x - pivotX) * scaleAt(z);
    }

    public final float projectY(float y, float z) {
        // originY is subtracted before scaling, so it shifts the image by originY at the pivot
        // depth and by less at greater depths.
        return pivotY + (y - originY - pivotY) * scaleAt(z);
    }

    public final float unprojectX(float screenX, float z) {
        return pivotX + (screenX - pivotX) / scaleAt(z);
    }

    public final float unprojectY(float screenY, float z) {
        // Adding originY back undoes projectY: unprojectY(projectY(y, z), z) gives y.
        return pivotY + originY + (screenY - pivotY) / scaleAt(z);
    }

    /** A camera with this vertical field of view (degrees); takes effect with the screen height. */
    public void setFov(float degrees) {
        // Nothing is recomputed or dispatched until setScreenHeight runs.
        fov = degrees;
    }

    public void setOriginY(float value) {
        originY = value;
        // Dispatches without the null check that set makes.
        onChange.dispatch(null);
    }

    /**
     * A level camera over a screen this high: the horizon (pivotY) in the middle, and the depth
     * drawn at scale 1 (pivotZ) is the focal length of the field of view in half-screen units,
     * 1 / tan(fov / 2): with a 25 degree field, an object 4.5 deep is drawn at its own size.
     */
    public void setScreenHeight(int height) {
        // Example: at 25 degrees, tan(12.5 degrees) is about 0.222, so pivotZ becomes about 4.51.
        // With no fov, pivotZ is kept, while scale is reset to 1 and pivotX is kept.
        float focal = Float.isNaN(fov) ? pivotZ : (float) (1.0 / Math.tan(Math.toRadians(fov) / 2));
        set(pivotX, height / 2f, focal, 1f);
    }

    public void dispose() {
        if (onChange != null) {
            // Removes every listener, so later dispatches reach no one.
            onChange.removeAll();
        }
    }
}
