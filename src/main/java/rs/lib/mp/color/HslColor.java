/*
 * Holds a mutable hue, saturation and lightness. The main constructor clamps each to [0, 1], the
 * setters store values unchanged, and toString prints each through TextMath.format with 3 as its
 * second argument.
 */
package rs.lib.mp.color;

import kotlin.jvm.internal.DefaultConstructorMarker;

import rs.lib.mp.text.TextMath;

public final class HslColor {
    private float hue;
    private float lightness;
    private float saturation;

    /**
     * Mask 7 sets all three bits, so every component starts at 0.
     */
    public HslColor() {
        this(0.0F, 0.0F, 0.0F, 7, null);
    }

    /**
     * Clamping example: a hue of 1.2 is stored as 1, and a saturation of -0.1 as 0.
     */
    public HslColor(float hue, float saturation, float lightness) {
        this.hue = Math.max(0.0F, Math.min(1.0F, hue));
        this.saturation = Math.max(0.0F, Math.min(1.0F, saturation));
        this.lightness = Math.max(0.0F, Math.min(1.0F, lightness));
    }

    // Each bit of the mask replaces the matching argument with 0
    public HslColor(float hue, float saturation, float lightness, int mask, DefaultConstructorMarker marker) {
        this((mask & 1) != 0 ? 0.0F : hue, (mask & 2) != 0 ? 0.0F : saturation, (mask & 4) != 0 ? 0.0F : lightness);
    }

    public final float getHue() {
        return this.hue;
    }

    public final float getLightness() {
        return this.lightness;
    }

    public final float getSaturation() {
        return this.saturation;
    }

    /**
     * No clamping here, so values outside [0, 1] set through the setters are kept.
     */
    public final void setHue(float hue) {
        this.hue = hue;
    }

    public final void setLightness(float lightness) {
        this.lightness = lightness;
    }

    public final void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("h=").append(TextMath.format(this.hue, 3));
        builder.append(", s=").append(TextMath.format(this.saturation, 3));
        builder.append(", l=").append(TextMath.format(this.lightness, 3));
        return builder.toString();
    }
}
