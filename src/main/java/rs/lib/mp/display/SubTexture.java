/*
 * Describes a pixel rectangle on a base texture and turns it into normalised texture coordinates
 * for drawing. A region built from the texture alone reads its size from the texture on every
 * call, so it follows the texture's current dimensions. A cut-out region keeps the rectangle it
 * was given.
 */
package rs.lib.mp.display;

import rs.lib.mp.gl.BaseTexture;

/**
 * A rectangular region of a GL texture (an atlas entry, or the whole texture), in pixels.
 */
public class SubTexture {
    public String name;
    private final BaseTexture texture;
    private final boolean whole;
    private float x;
    private float y;
    private float width;
    private float height;

    /** The whole texture. */
    public SubTexture(BaseTexture texture) {
        this.texture = texture;
        this.whole = true;
    }

    public SubTexture(BaseTexture texture, float x, float y, float width, float height) {
        this.texture = texture;
        this.whole = false;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final BaseTexture getTexture() {
        return texture;
    }

    public final float getX() {
        return x;
    }

    public final float getY() {
        return y;
    }

    public final float getWidth() {
        return whole ? texture.getWidth() : width;
    }

    public final float getHeight() {
        return whole ? texture.getHeight() : height;
    }

    /** Texture coordinates of the region: u0, v0, u1, v1 written into out. */
    public final float[] getUv(float[] out) {
        float tw = texture.getWidth();
        float th = texture.getHeight();
        // A whole-texture region maps to the full 0..1 range. So does a texture with no size yet,
        // for which the divisions below would give infinity or NaN.
        if (whole || tw == 0f || th == 0f) {
            out[0] = 0f;
            out[1] = 0f;
            out[2] = 1f;
            out[3] = 1f;
            return out;
        }
        // For example a 32×32 region at (64, 0) on a 256×128 texture gives u0 0.25, v0 0, u1
        // 0.375, v1 0.25.
        out[0] = x / tw;
        out[1] = y / th;
        out[2] = (x + width) / tw;
        out[3] = (y + height) / th;
        return out;
    }
}
