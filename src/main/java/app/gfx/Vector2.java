/*
 * Mutable 2D float point; the no-argument constructor starts at the origin.
 */
package app.gfx;

public final class Vector2 {
    public float x;
    public float y;

    public Vector2() {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    public Vector2(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
