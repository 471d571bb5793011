/*
 * Each stop is a two-element float array of value and colour. get walks the stops in order and
 * blends with the next stop up.
 */
package rs.lib.mp.color;

import java.util.ArrayList;
import java.util.List;

/**
 * Colours (0xRRGGBB) at points of a scale, blended linearly in between and held beyond the ends.
 */
public class ColorInterpolator {
    private final List<float[]> stops = new ArrayList<>();

    /** Adds a stop; stops go in increasing order of their value. */
    public final ColorInterpolator add(float value, int color) {
        // A 0xRRGGBB colour is at most 2^24 - 1, so it passes through float exactly.
        stops.add(new float[]{value, color});
        return this;
    }

    /** The colour at the value, as an Integer. */
    public Object get(float value) {
        if (stops.isEmpty()) {
            return 0;
        }
        float[] first = stops.get(0);
        if (Float.isNaN(value) || value <= first[0]) {
            return (int) first[1];
        }
        for (int i = 1; i < stops.size(); i++) {
            float[] b = stops.get(i);
            if (value <= b[0]) {
                float[] a = stops.get(i - 1);
                // Example: stops at 0 and 10 with value 2.5 give t 0.25.
                float t = (value - a[0]) / (b[0] - a[0]);
                return ColorUtil.blendWithAlpha((int) a[1], t, (int) b[1]);
            }
        }
        return (int) stops.get(stops.size() - 1)[1];
    }
}
