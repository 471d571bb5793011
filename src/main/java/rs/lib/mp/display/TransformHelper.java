/*
 * Computes the inverse of a 2D affine transform held in six floats, as the rows (a, b, tx) and (c,
 * d, ty).
 */
package rs.lib.mp.display;

/** Affine transforms (the 6-float form of {@link MatrixMath}) for drawing into a render target. */
public final class TransformHelper {
    private TransformHelper() {
    }

    /**
     * Sets dst to the transform that undoes the world transform src, so that an object drawn with
     * dst applied before its own world transform lands at the target's origin, unscaled.
     */
    public static void combine(float[] src, float[] dst) {
        float det = src[0] * src[4] - src[1] * src[3];
        // A singular matrix, such as a zero scale, has no inverse, so dst becomes the identity.
        if (det == 0f) {
            MatrixMath.INSTANCE.identity(dst);
            return;
        }
        float a = src[4] / det;
        float b = -src[1] / det;
        float c = -src[3] / det;
        float d = src[0] / det;
        dst[0] = a;
        dst[1] = b;
        // Example: src [2, 0, 10, 0, 2, 20], a scale of 2 with a move by (10, 20), has det 4 and
        // gives dst [0.5, 0, -5, 0, 0.5, -10].
        dst[2] = -(a * src[2] + b * src[5]);
        dst[3] = c;
        dst[4] = d;
        dst[5] = -(c * src[2] + d * src[5]);
    }
}
