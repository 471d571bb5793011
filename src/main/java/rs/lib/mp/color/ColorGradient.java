/*
 * Stops live in three parallel arrays that add replaces together, so their lengths always match.
 * getColorAt clamps to the end stops; otherwise it finds the first stop at or past the position
 * and blends it with the stop before. The two alias methods return the same result. evaluate does
 * the same over a list of ColorStop objects.
 */
package rs.lib.mp.color;

/**
 * Colours along a line: stops at increasing positions, each with a colour and an alpha. A position
 * between two stops mixes them linearly; outside the stops the end colour holds.
 */
public final class ColorGradient {
    private float[] positions = new float[0];
    private int[] colors = new int[0];
    private float[] alphas = new float[0];

    public void clear() {
        positions = new float[0];
        colors = new int[0];
        alphas = new float[0];
    }

    /** Adds a stop; stops must come in increasing order of position. */
    public void add(float position, int color, float alpha) {
        int n = positions.length;
        // Each add copies all three arrays, one element longer.
        float[] p = java.util.Arrays.copyOf(positions, n + 1);
        int[] c = java.util.Arrays.copyOf(colors, n + 1);
        float[] a = java.util.Arrays.copyOf(alphas, n + 1);
        p[n] = position;
        c[n] = color;
        a[n] = alpha;
        positions = p;
        colors = c;
        alphas = a;
    }

    public int size() {
        return positions.length;
    }

    public AlphaColor getColorAt(float position, AlphaColor out) {
        if (out == null) {
            out = new AlphaColor();
        }
        int n = positions.length;
        if (n == 0) {
            return out.set(0, 0f);
        }
        // NaN compares false against everything, so it is sent to the first stop here instead of
        // reaching the search.
        if (position <= positions[0] || Float.isNaN(position)) {
            return out.set(colors[0], alphas[0]);
        }
        if (position >= positions[n - 1]) {
            return out.set(colors[n - 1], alphas[n - 1]);
        }
        // The search cannot run off the end, because the position is already known to be below the
        // last stop.
        int i = 1;
        while (positions[i] < position) {
            i++;
        }
        float span = positions[i] - positions[i - 1];
        // Example: stops at 0 (alpha 1) and 1 (alpha 0) with position 0.25 give t 0.25 and alpha
        // 0.75. Equal neighbouring positions give t 1, which picks the later stop.
        float t = span == 0 ? 1f : (position - positions[i - 1]) / span;
        out.color = ColorUtil.interpolate(colors[i - 1], colors[i], t);
        out.alpha = alphas[i - 1] + (alphas[i] - alphas[i - 1]) * t;
        return out;
    }

    /** Same as getColorAt. */
    public AlphaColor interpolate(float position, AlphaColor out) {
        return getColorAt(position, out);
    }

    /** Same as getColorAt. */
    public AlphaColor getAlphaColor(float position, AlphaColor out) {
        return getColorAt(position, out);
    }

    /**
     * The colour of a list of stops (ratios 0..255, increasing) at ratio t: stops mixed linearly,
     * the end stop's colour outside them; transparent black for no stops.
     */
    public static AlphaColor evaluate(java.util.List<ColorStop> stops, float t, AlphaColor out) {
        // A null list counts as empty.
        int n = stops == null ? 0 : stops.size();
        if (n == 0) {
            return out.set(0, 0f);
        }
        ColorStop first = stops.get(0);
        if (t <= first.ratio) {
            return out.set(first.color, first.alpha);
        }
        for (int i = 1; i < n; i++) {
            ColorStop b = stops.get(i);
            if (t <= b.ratio) {
                ColorStop a = stops.get(i - 1);
                float span = b.ratio - a.ratio;
                // Example: stops at ratios 0 and 255 with t 51 give k 0.2, a fifth of the way to
                // the second colour.
                float k = span == 0 ? 1f : (t - a.ratio) / span;
                out.color = ColorUtil.interpolate(a.color, b.color, k);
                out.alpha = a.alpha + (b.alpha - a.alpha) * k;
                return out;
            }
        }
        // Reached only when t is above every ratio, or is NaN, which fails every comparison.
        ColorStop last = stops.get(n - 1);
        return out.set(last.color, last.alpha);
    }
}
