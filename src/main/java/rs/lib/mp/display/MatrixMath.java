/*
 * Keeps stateless affine-matrix arithmetic behind one shared instance. Matrices are plain 6-float
 * arrays: createMatrix makes an identity, multiply combines two, and toMatrix4 widens one to 4x4
 * for GL.
 */
package rs.lib.mp.display;

/**
 * 2D affine matrices as 6 floats, row by row: [a, b, tx, c, d, ty], so that
 * x' = a*x + b*y + tx and y' = c*x + d*y + ty.
 */
public final class MatrixMath {
    public static final MatrixMath INSTANCE = new MatrixMath();

    private MatrixMath() {
    }

    public float[] createMatrix() {
        return new float[]{1f, 0f, 0f, 0f, 1f, 0f};
    }

    public void identity(float[] m) {
        m[0] = 1f;
        m[1] = 0f;
        m[2] = 0f;
        m[3] = 0f;
        m[4] = 1f;
        m[5] = 0f;
    }

    /** out = a * b (b applied first). out may be a or b. */
    public float[] multiply(float[] a, float[] b, float[] out) {
        // All six results go into locals before any write, which is what lets out alias a or b.
        float r0 = a[0] * b[0] + a[1] * b[3];
        float r1 = a[0] * b[1] + a[1] * b[4];
        // b's translation passes through a's linear part before a's translation is added. For
        // example, a = translate(10,0) and b = scale 2 give [2,0,10, 0,2,0].
        float r2 = a[0] * b[2] + a[1] * b[5] + a[2];
        float r3 = a[3] * b[0] + a[4] * b[3];
        float r4 = a[3] * b[1] + a[4] * b[4];
        float r5 = a[3] * b[2] + a[4] * b[5] + a[5];
        out[0] = r0;
        out[1] = r1;
        out[2] = r2;
        out[3] = r3;
        out[4] = r4;
        out[5] = r5;
        return out;
    }

    /** Writes the affine matrix as a row-major 4x4 matrix. */
    public void toMatrix4(float[] m, float[] out) {
        // The linear part goes in the top-left 2x2 and the translation in the fourth column
        // (indices 3 and 7); z passes through unchanged.
        out[0] = m[0];
        out[1] = m[1];
        out[2] = 0f;
        out[3] = m[2];
        out[4] = m[3];
        out[5] = m[4];
        out[6] = 0f;
        out[7] = m[5];
        out[8] = 0f;
        out[9] = 0f;
        out[10] = 1f;
        out[11] = 0f;
        out[12] = 0f;
        out[13] = 0f;
        out[14] = 0f;
        out[15] = 1f;
    }

    public float max(float a, float b, float c, float d) {
        return Math.max(Math.max(a, b), Math.max(c, d));
    }

    public float min(float a, float b, float c, float d) {
        return Math.min(Math.min(a, b), Math.min(c, d));
    }
}
