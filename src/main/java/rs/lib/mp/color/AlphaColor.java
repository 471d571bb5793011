/*
 * A mutable pair of an RGB int and an alpha float. set returns the object so calls can chain, and
 * toArgb and toString hand off to ColorUtil.
 */
package rs.lib.mp.color;

/**
 * An RGB colour (0xRRGGBB) with a separate alpha 0..1.
 */
public final class AlphaColor {
    public int color;
    public float alpha;

    public AlphaColor() {
        this(0, 0f);
    }

    public AlphaColor(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
    }

    /** The defaults form callers reach through Kotlin's default arguments: (0, 0). */
    public AlphaColor(int color, float alpha, int mask, Object marker) {
        // Bit 1 of mask zeroes the colour and bit 2 zeroes the alpha, so mask 3 gives (0, 0f)
        // whatever is passed.
        this((mask & 1) != 0 ? 0 : color, (mask & 2) != 0 ? 0f : alpha);
    }

    public AlphaColor set(int color, float alpha) {
        this.color = color;
        this.alpha = alpha;
        return this;
    }

    /** ARGB form. */
    public int toArgb() {
        return ColorUtil.withAlpha(color, alpha);
    }

    @Override
    public String toString() {
        return ColorUtil.toHexString(color) + ", alpha=" + alpha;
    }
}
