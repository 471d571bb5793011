/*
 * Helpers for colors packed as 0xRRGGBB ints. The channel methods pull red, green and blue out
 * with shifts of 16 and 8 and a mask of 255, work on each channel in float or int arithmetic, and
 * pack the result back the same way, so their results carry no alpha byte; withAlpha and
 * makeOpaque put one in bits 24 to 31. parseColor and toHexString convert between hex text and
 * ints, and both treat -1 as no color.
 */
package rs.lib.mp.color;

import kotlin.random.Random;
import kotlin.text.CharsKt;
import kotlin.text.StringsKt;

import rs.lib.mp.Log2;
import rs.lib.mp.text.TextUtils2;

public final class ColorUtil {
    public static final ColorUtil INSTANCE = new ColorUtil();

    private ColorUtil() {
    }

    /**
     * Brightness 0 or below scales each channel by 1 + brightness and rounds, so red 200 at -0.25
     * gives 200 * 0.75 = 150. A positive brightness adds brightness * 255, caps at 255 and
     * truncates, so red 200 at 0.2 gives 200 + 51 = 251.
     */
    public static final int applyBrightness2(int color, float brightness) {
        int red = color >> 16 & 255;
        int green = color >> 8 & 255;
        int blue = color & 255;
        int newRed;
        int newGreen;
        int newBlue;
        if (brightness <= (float)0) {
            // Darkening scales the channels
            float factor = (float)1 + brightness;
            if (brightness < (float)-1) {
                Log2.warn("applyBrightness(), unexpected br value, br < -1, br=" + brightness);
            }

            newRed = Math.min(255, (int)(float)Math.rint((float)red * factor));
            newGreen = Math.min(255, (int)(float)Math.rint((float)green * factor));
            newBlue = Math.min(255, (int)(float)Math.rint((float)blue * factor));
        } else {
            // Brightening adds to the channels
            float offset = brightness * (float)255;
            newRed = (int)Math.min(255.0F, (float)red + offset);
            newGreen = (int)Math.min(255.0F, (float)green + offset);
            newBlue = (int)Math.min(255.0F, (float)blue + offset);
        }

        return (newRed << 16) + (newGreen << 8) + newBlue;
    }

    /**
     * Alpha is clamped to [0, 1], and the warning shows the unclamped value. Each channel is color
     * * (1 - alpha) + cover * alpha, truncated, so red 100 under a cover red of 200 at alpha 0.25
     * gives 75 + 50 = 125.
     */
    public static final int blendWithAlpha(int color, float alpha, int coverColor) {
        float clampedLow = alpha;
        if (alpha < (float)0) {
            Log2.warn("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
            clampedLow = 0.0F;
        }

        float clamped = clampedLow;
        if (clampedLow > (float)1) {
            Log2.warn("ColorUtil.applyAlphaCover() alpha out of range, alpha=" + alpha);
            clamped = 1.0F;
        }

        float inverse = (float)1 - clamped;
        return ((int)((float)(color >> 16 & 255) * inverse + (float)(coverColor >> 16 & 255) * clamped) << 16)
                + ((int)((float)(color >> 8 & 255) * inverse + (float)(coverColor >> 8 & 255) * clamped) << 8)
                + (int)(inverse * (float)(color & 255) + clamped * (float)(coverColor & 255));
    }

    // Draws the second color, using its alpha byte, over the first one
    public static final int compositeOver(int base, int over) {
        // Integer division by 255 floors: a base red of 0 under an over color with alpha 128 and
        // red 255 gives (0 * 127 + 255 * 128) / 255 = 128.
        int alpha = over >> 24 & 255;
        int inverse = 255 - alpha;
        return (((base >> 16 & 255) * inverse + (over >> 16 & 255) * alpha) / 255 << 16) + (((base >> 8 & 255) * inverse + (over >> 8 & 255) * alpha) / 255 << 8) + (inverse * (base & 255) + alpha * (over & 255)) / 255;
    }

    /**
     * The ratio is clamped to [0, 1]. Each channel then moves from its from value by ratio times
     * the difference and is truncated toward zero, so red 20 to 10 at 0.25 gives 17.5, stored as
     * 17.
     */
    public static final int interpolate(int from, int to, float ratio) {
        float clamped = ratio;
        if (ratio < (float)0) {
            clamped = 0.0F;
        }

        ratio = clamped;
        if (clamped > (float)1) {
            ratio = 1.0F;
        }

        int red = from >> 16 & 255;
        int green = from >> 8 & 255;
        int blue = from & 255;
        return ((int)((float)red + ratio * (float)((to >> 16 & 255) - red)) << 16) + ((int)((float)green + ratio * (float)((to >> 8 & 255) - green)) << 8) + (int)((float)blue + ratio * (float)((to & 255) - blue));
    }

    /**
     * The weights sum to 1, so the result runs from 0 for black to 1 for white.
     */
    public static final float luminance(int color) {
        return ((float)(color >> 16 & 255) * 0.299F + (float)(color >> 8 & 255) * 0.587F + (float)(color & 255) * 0.114F) / (float)255;
    }

    /**
     * Mask 2 makes withAlphaDefaults use alpha 1, so 255 goes into the top byte.
     */
    public static final int makeOpaque(int color) {
        return withAlphaDefaults(color, 0.0F, 2, null);
    }

    /**
     * Each channel is the product over 255, floored. A channel of 255 leaves the other unchanged,
     * 0 gives 0, and 128 with 128 gives 16384 / 255 = 64.
     */
    public static final int multiplyColors(int first, int second) {
        return ((first >> 16 & 255) * (second >> 16 & 255) / 255 << 16) + ((first >> 8 & 255) * (second >> 8 & 255) / 255 << 8) + (first & 255) * (second & 255) / 255;
    }

    /**
     * Each scaled channel is rounded and capped at 255, so a factor above 1 brightens: red 200
     * times 1.5 gives 300, capped to 255.
     */
    public static final int scaleChannels(int color, float factor) {
        return (Math.min(255, (int)(float)Math.rint((float)(color >> 16 & 255) * factor)) << 16) + (Math.min(255, (int)(float)Math.rint((float)(color >> 8 & 255) * factor)) << 8) + Math.min(255, (int)(float)Math.rint((float)(color & 255) * factor));
    }

    public static final String toHexString(int color) {
        String result;
        // -1 is the no-color value and yields null; any other value gets '#' before TextUtils2's
        // six-digit hex.
        if (color == -1) {
            result = null;
        } else {
            result = '#' + TextUtils2.INSTANCE.toHexOrThrow(color, 6);
        }

        return result;
    }

    public static final int withAlpha(int color, float alpha) {
        // alpha * 255 is truncated and added into bits 24 to 31, so 0.5 gives 127, that is
        // 0x7F000000 plus color.
        return ((int)(alpha * (float)255) << 24) + color;
    }

    public static int withAlphaDefaults(int color, float alpha, int mask, Object marker) {
        float value = alpha;
        if ((mask & 2) != 0) {
            value = 1.0F;
        }

        return withAlpha(color, value);
    }

    /**
     * Returns defaultColor in three cases: null text, anything but exactly six characters after an
     * optional leading "#" (or, failing that, "0x"), and text that Integer.parseInt cannot read in
     * base 16. "#ff8000" and "0xFF8000" both give 0xFF8000.
     */
    public final int parseColor(String text, int defaultColor) {
        if (text == null) {
            return defaultColor;
        } else {
            String hex;
            // indexOf(...) == 0 is a case-sensitive prefix test, so "0X" is not stripped and the
            // text then fails the length check.
            if (StringsKt.indexOf(text, "#", 0, false) == 0) {
                hex = text.substring(1);
            } else {
                hex = text;
                if (StringsKt.indexOf(text, "0x", 0, false) == 0) {
                    hex = text.substring(2);
                }
            }

            if (hex.length() != 6) {
                return defaultColor;
            } else {
                int parsed;
                try {
                    parsed = Integer.parseInt(hex, CharsKt.checkRadix(16));
                } catch (NumberFormatException e) {
                    return defaultColor;
                }
                // A parse result of -1, as from "-00001", is the no-color value and also maps to
                // the default.
                return parsed == -1 ? defaultColor : parsed;
            }
        }
    }

    public static int pickRandom(int[] values) {
        // nextDouble is in [0, 1), so the floored index runs from 0 to length - 1; an empty array
        // throws.
        int index = (int)(Random.Default.nextDouble() * (double)values.length);
        return values[index];
    }
}
