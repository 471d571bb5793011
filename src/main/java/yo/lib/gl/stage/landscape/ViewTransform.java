/*
 * Holds a zoom and a pan point. getScale and setScale are other names for zoom, and setContent is
 * another name for assign.
 */
package yo.lib.gl.stage.landscape;

import rs.lib.mp.display.Point;

/**
 * Pan and zoom of a landscape view (a landscape info stores one per screen orientation).
 */
public final class ViewTransform {
    public float zoom = 1f;
    /**
     * The pan is final and handed out by getPan(), so callers change it in place rather than
     * replacing it.
     */
    private final Point pan = new Point();

    public ViewTransform() {
    }

    public ViewTransform(ViewTransform other) {
        assign(other);
    }

    public Point getPan() {
        return pan;
    }

    public float getScale() {
        return zoom;
    }

    public void setScale(float value) {
        zoom = value;
    }

    public void assign(ViewTransform other) {
        zoom = other.zoom;
        // Copies the coordinates into this transform's own Point, so the two transforms stay
        // independent afterwards.
        pan.set(other.pan);
    }

    public void setContent(ViewTransform other) {
        assign(other);
    }

    @Override
    public String toString() {
        return "zoom=" + zoom + ", pan=" + pan.x + "," + pan.y;
    }
}
