/*
 * Evaluates the curve from two parallel arrays given once at construction; the constructor rejects
 * arrays that are empty or differ in length.
 */
package rs.lib.mp.math;

/**
 * A piecewise-linear curve through key points (x ascending): values between keys are mixed
 * linearly, values outside the keys hold the end value.
 */
public class FloatInterpolator {
    private final float[] xs;
    private final float[] ys;

    public FloatInterpolator(float[] xs, float[] ys) {
        if (xs.length != ys.length || xs.length == 0) {
            throw new IllegalArgumentException("keys and values differ in length or are empty");
        }
        // The arrays are kept by reference, so later changes by the caller alter the curve.
        this.xs = xs;
        this.ys = ys;
    }

    public Float get(float x) {
        int n = xs.length;
        if (x <= xs[0]) {
            return ys[0];
        }
        if (x >= xs[n - 1]) {
            return ys[n - 1];
        }
        // Stops at the first key not below x; the end checks above guarantee that such a key
        // exists and that xs[i-1] < x, so the division below has a positive span.
        int i = 1;
        while (xs[i] < x) {
            i++;
        }
        // Example: keys 0 and 10 with values 0 and 100 give 25 at x = 2.5.
        float t = (x - xs[i - 1]) / (xs[i] - xs[i - 1]);
        return ys[i - 1] + (ys[i] - ys[i - 1]) * t;
    }
}
