/*
 * Builds 4x4 identity matrices in a fresh 16-float array.
 */
package rs.lib.mp.display;

/**
 * 4x4 matrices (column-major, as android.opengl.Matrix uses them).
 */
public final class MatrixUtil {
    private MatrixUtil() {
    }

    /** A new identity matrix. */
    public static float[] create() {
        // A new Java array is all zeros, so only the diagonal (indices 0, 5, 10 and 15) needs
        // setting.
        float[] m = new float[16];
        m[0] = 1f;
        m[5] = 1f;
        m[10] = 1f;
        m[15] = 1f;
        return m;
    }
}
