/*
 * Holds four mutable side insets as public fields; the constructor takes them in the order left,
 * right, top, bottom.
 */
package rs.lib.mp.display;

/**
 * Insets on the four sides of a box, in pixels.
 */
public final class Padding {
    public float left;
    public float right;
    public float top;
    public float bottom;

    public Padding(float left, float right, float top, float bottom) {
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }
}
