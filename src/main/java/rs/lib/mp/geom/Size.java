/*
 * A width and height pair with value equality, in which NaN counts as an ordinary value.
 */
package rs.lib.mp.geom;

/**
 * A width and a height; NaN while unknown.
 */
public class Size {
    public float width = Float.NaN;
    public float height = Float.NaN;

    public Size() {
    }

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        // Float.compare makes two unknown (NaN) sizes equal and tells 0 from -0, in line with
        // floatToIntBits in hashCode.
        return o instanceof Size && Float.compare(((Size) o).width, width) == 0 && Float.compare(((Size) o).height, height) == 0;
    }

    @Override
    public int hashCode() {
        return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
    }
}
