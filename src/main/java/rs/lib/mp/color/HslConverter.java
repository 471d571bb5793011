/*
 * Performs the same HSL conversion with hue in degrees: rgbToHsl scales the sector value by 60,
 * and hslToRgb wraps any hue into 0..360 before dividing by 360 and building the channels through
 * hue(). Both methods are static, and the private constructor leaves INSTANCE as the only
 * instance.
 */
package rs.lib.mp.color;

/** RGB (0xRRGGBB) to HSL (hue 0..360, saturation and lightness 0..1) and back. */
public final class HslConverter {
    public static final HslConverter INSTANCE = new HslConverter();

    private HslConverter() {
    }

    public static HslColor rgbToHsl(int rgb, HslColor out) {
        float r = ((rgb >> 16) & 255) / 255f;
        float g = ((rgb >> 8) & 255) / 255f;
        float b = (rgb & 255) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float l = (max + min) / 2;
        float h = 0;
        float s = 0;
        float d = max - min;
        if (d > 0) {
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (max == g) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            // The sector value becomes degrees: 0x00FF00 gives 2, so 120.
            h *= 60;
        }
        out.setHue(h);
        out.setSaturation(s);
        out.setLightness(l);
        return out;
    }

    public static int hslToRgb(HslColor hsl) {
        float s = Math.max(0f, Math.min(1f, hsl.getSaturation()));
        float l = Math.max(0f, Math.min(1f, hsl.getLightness()));
        // Java's % keeps the sign, hence the add and the second modulo: -30 gives -30, then 330,
        // then 330 / 360.
        float h = (((hsl.getHue() % 360) + 360) % 360) / 360f;
        float r;
        float g;
        float b;
        if (s == 0) {
            r = g = b = l;
        } else {
            float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
            float p = 2 * l - q;
            r = hue(p, q, h + 1f / 3);
            g = hue(p, q, h);
            b = hue(p, q, h - 1f / 3);
        }
        // Math.round rounds half up, so a channel of 0.5 becomes 127.5 and then 128.
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
    }

    /**
     * One step of wrapping suffices because h is in 0..1 here, so t lies between -1/3 and 4/3.
     */
    private static float hue(float p, float q, float t) {
        if (t < 0) t += 1;
        if (t > 1) t -= 1;
        if (t < 1f / 6) return p + (q - p) * 6 * t;
        if (t < 1f / 2) return q;
        if (t < 2f / 3) return p + (q - p) * (2f / 3 - t) * 6;
        return p;
    }
}
