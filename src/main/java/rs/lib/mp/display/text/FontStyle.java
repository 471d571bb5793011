/*
 * An immutable pair of a font family name and a pixel size, which TextField reads to set up its
 * paint.
 */
package rs.lib.mp.display.text;

/**
 * A font family and a size in pixels.
 */
public final class FontStyle {
    public final String family;
    public final int size;

    public FontStyle(String family, int size) {
        this.family = family;
        this.size = size;
    }

    public String getFamily() {
        return family;
    }

    public int getSize() {
        return size;
    }

    @Override
    public String toString() {
        // Gives, for example, "sans-serif 18".
        return family + " " + size;
    }
}
