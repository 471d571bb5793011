/*
 * A plain mutable x/y pair. Both set methods return this, so methods that fill an out point can
 * return it and calls can chain.
 */
package rs.lib.mp.display;

/**
 * A mutable 2D point in display coordinates.
 */
public class Point {
    public float x;
    public float y;

    public Point() {
    }

    public Point(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public final Point set(float x, float y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public final Point set(Point p) {
        this.x = p.x;
        this.y = p.y;
        return this;
    }

    @Override
    public String toString() {
        return "Point(" + x + ", " + y + ")";
    }
}
