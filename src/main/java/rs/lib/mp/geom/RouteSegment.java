/*
 * A segment between two points, with its offset, length and direction derived on each call.
 */
package rs.lib.mp.geom;

import rs.lib.mp.display.Point;

/**
 * A straight route from start to end.
 */
public final class RouteSegment {
    public final Point start;
    public final Point end;

    public RouteSegment(float x1, float y1, float x2, float y2) {
        start = new Point(x1, y1);
        end = new Point(x2, y2);
    }

    public float getDx() {
        return end.x - start.x;
    }

    public float getDy() {
        return end.y - start.y;
    }

    public float getLength() {
        return (float) Math.sqrt(getDx() * getDx() + getDy() * getDy());
    }

    /** Direction in degrees, counted from the x axis towards y. */
    public float getAngle() {
        // atan2 gives a value in (-180, 180]. From (0, 0) to (0, 5) this is 90, and a zero-length
        // segment gives 0.
        return (float) Math.toDegrees(Math.atan2(getDy(), getDx()));
    }
}
