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
    public float pivotZ = 1000f;
    public float scale = 1f;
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
        return scale;
    }

    public void set(float pivotX, float pivotY, float pivotZ, float scale) {
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.pivotZ = pivotZ;
        this.scale = scale;
        if (onChange != null) {
            onChange.dispatch(null);
        }
    }

    /** The scale of an object at depth z. */
    public final float scaleAt(float z) {
        return scale * pivotZ / z;
    }

    public final float projectX(float x, float z) {
        return pivotX + (x - pivotX) * scaleAt(z);
    }

    public final float projectY(float y, float z) {
        return pivotY + (y - pivotY) * scaleAt(z);
    }

    public final float unprojectX(float screenX, float z) {
        return pivotX + (screenX - pivotX) / scaleAt(z);
    }

    public final float unprojectY(float screenY, float z) {
        return pivotY + (screenY - pivotY) / scaleAt(z);
    }

    public void dispose() {
        if (onChange != null) {
            onChange.removeAll();
        }
    }
}
