package rs.lib.mp.display;

/** New matrices for GL drawing: 4x4 projections (column-major) and 2D affine transforms. */
public final class MatrixPool {
    private MatrixPool() {
    }

    /** A 4x4 identity, column-major. */
    public static float[] obtainProjection() {
        float[] m = new float[16];
        m[0] = 1f;
        m[5] = 1f;
        m[10] = 1f;
        m[15] = 1f;
        return m;
    }

    /** An affine identity in the 6-float form of {@link MatrixMath}. */
    public static float[] obtainTransform() {
        return MatrixMath.INSTANCE.createMatrix();
    }
}
