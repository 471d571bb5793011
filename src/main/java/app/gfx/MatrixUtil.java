/*
 * Stateless helpers that modify a six-float 2D affine matrix in place through a shared singleton.
 * Each operation premultiplies or overwrites the given array.
 */
package app.gfx;

/**
 * Operations on 2D affine matrices stored as six floats: [a, b, tx, c, d, ty].
 */
public final class MatrixUtil {
    public static final MatrixUtil INSTANCE = new MatrixUtil();

    private MatrixUtil() {
    }

    public final void setIdentity(float[] m) {
        m[0] = 1.0f;
        m[1] = 0.0f;
        m[2] = 0.0f;
        m[3] = 0.0f;
        m[4] = 1.0f;
        m[5] = 0.0f;
    }

    /**
     * Handles only scale and translation: entries 1 and 3 are ignored and written as zero. For
     * example, [2,0,10,0,4,8] gives [0.5,0,-5,0,0.25,-2]. Each translation is computed before its
     * scale entry is overwritten, so out may be the same array as m.
     */
    public final void invert(float[] m, float[] out) {
        out[2] = (-m[2]) / m[0];
        out[0] = 1.0f / m[0];
        out[1] = 0.0f;
        out[3] = 0.0f;
        out[5] = (-m[5]) / m[4];
        out[4] = 1.0f / m[4];
    }

    public final void rotate(float[] m, float sin, float cos) {
        // Originals are copied first so each new row is built from unmodified values.
        float m0 = m[0], m3 = m[3], m1 = m[1], m4 = m[4], m2 = m[2], m5 = m[5];
        // Premultiplies by the rotation [cos -sin; sin cos], taking the sine and cosine from the
        // caller rather than an angle.
        m[0] = (m0 * cos - m3 * sin);
        m[3] = (m0 * sin + m3 * cos);
        m[1] = (m1 * cos - m4 * sin);
        m[4] = (m1 * sin + m4 * cos);
        m[2] = (m2 * cos - m5 * sin);
        m[5] = (m2 * sin + m5 * cos);
    }

    /**
     * Row one, including tx, is multiplied by x and row two by y, so existing translation is
     * scaled as well.
     */
    public final void scale(float[] m, float x, float y) {
        m[0] = (m[0] * x);
        m[3] = (m[3] * y);
        m[1] = (m[1] * x);
        m[4] = (m[4] * y);
        m[2] = (m[2] * x);
        m[5] = (m[5] * y);
    }

    /**
     * Arguments arrive in pairs by column (m0, m3), (m1, m4), (m2, m5), not in storage order.
     */
    public final void set(float[] m, float m0, float m3, float m1, float m4, float m2, float m5) {
        m[0] = m0;
        m[3] = m3;
        m[1] = m1;
        m[4] = m4;
        m[2] = m2;
        m[5] = m5;
    }

    /**
     * Angles are in radians. The matrix is premultiplied by [cosY -sinX; sinY cosX], so sx and sy
     * both zero leaves it unchanged.
     */
    public final void skew(float[] m, float sx, float sy) {
        float sineX = (float)Math.sin(sx);
        float cosineX = (float)Math.cos(sx);
        float sineY = (float)Math.sin(sy);
        float cosineY = (float)Math.cos(sy);

        float m0 = m[0];
        float m3 = m[3];
        float m1 = m[1];
        float m4 = m[4];
        float m2 = m[2];
        float m5 = m[5];

        set(m,
                m0 * cosineY - m3 * sineX, m0 * sineY + m3 * cosineX,
                m1 * cosineY - m4 * sineX, m1 * sineY + m4 * cosineX,
                m2 * cosineY - m5 * sineX, m2 * sineY + m5 * cosineX);
    }

    /**
     * Adds to tx and ty after the existing transform, in output space.
     */
    public final void translate(float[] m, float x, float y) {
        m[2] = (m[2] + x);
        m[5] = (m[5] + y);
    }
}
