/*
 * Hands out newly allocated identity matrices. Nothing is pooled or returned, so every call
 * allocates.
 */
package rs.lib.mp.display;

/** New matrices for GL drawing: 4x4 projections (column-major) and 2D affine transforms. */
public final class MatrixPool {
    private MatrixPool() {
    }

    /** A 4x4 identity, column-major. */
    public static float[] obtainProjection() {
        return MatrixUtil.create();
    }

    /** An affine identity in the 6-float form of {@link MatrixMath}. */
    public static float[] obtainTransform() {
        return MatrixMath.INSTANCE.createMatrix();
    }
}
