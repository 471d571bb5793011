/*
 * A mutable axis-aligned rectangle with origin (x, y) and extent (width, height). The right and
 * bottom edges are derived, not stored. set and intersect write in place and return the rectangle
 * they filled.
 */
package rs.lib.mp.display;

/**
 * An axis-aligned rectangle, origin at (x, y).
 */
public class Rectangle {
    private float x;
    private float y;
    private float width;
    private float height;

    public Rectangle() {
    }

    public Rectangle(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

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

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public float getLeft() {
        return x;
    }

    /**
     * Changing x moves both left and right, since right is computed as x + width.
     */
    public float getRight() {
        return x + width;
    }

    public float getTop() {
        return y;
    }

    public float getBottom() {
        return y + height;
    }

    public float getArea() {
        // Negative when exactly one of width and height is negative.
        return width * height;
    }

    public boolean contains(float px, float py) {
        // Half-open: the left and top edges are inside, the right and bottom edges outside, so two
        // touching rectangles never both contain a point. A zero or negative size contains
        // nothing.
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    public Rectangle set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }

    /** The overlap of this and other, written into out (zero size when they don't overlap). */
    public Rectangle intersect(Rectangle other, Rectangle out) {
        // For (0,0,10,10) and (5,5,10,10): left 5, top 5, right 10, bottom 10, giving (5,5,5,5).
        float left = Math.max(x, other.x);
        float top = Math.max(y, other.y);
        float right = Math.min(x + width, other.x + other.width);
        float bottom = Math.min(y + height, other.y + other.height);
        // Disjoint rectangles keep the computed left and top as origin, and only the size is
        // clamped to 0. out may be this or other, because every edge is read before set writes.
        return out.set(left, top, Math.max(0f, right - left), Math.max(0f, bottom - top));
    }

    @Override
    public String toString() {
        return "Rectangle(" + x + ", " + y + ", " + width + ", " + height + ")";
    }
}
