/*
 * Splits one atlas region into nine sub-textures along the padding lines, so a skin can stretch
 * the middle parts while keeping the corners. The constructor computes every part once, and
 * getPart hands them out by index, 0 to 8 row by row.
 */
package rs.lib.mp.ui.texture;

import rs.lib.mp.gl.BaseTexture;
import rs.lib.mp.display.Padding;
import rs.lib.mp.display.SubTexture;

/**
 * A round-rect atlas region cut into nine parts by its insets: corners keep their size, edges
 * stretch one way, the centre both. Parts are indexed row by row, 0 top-left ... 8 bottom-right.
 */
public final class RoundRectTextures {
    public final SubTexture region;
    public final Padding padding;
    private final SubTexture[] parts = new SubTexture[9];

    public RoundRectTextures(SubTexture region, Padding padding) {
        this.region = region;
        this.padding = padding;
        BaseTexture texture = region.getTexture();
        // The four column boundaries are the region start, the end of the left inset, the start of
        // the right inset and the region end. A region at x 50 with width 40 and insets 8 and 8
        // gives 50, 58, 82 and 90.
        float[] xs = {region.getX(), region.getX() + padding.left, region.getX() + region.getWidth() - padding.right,
                region.getX() + region.getWidth()};
        float[] ys = {region.getY(), region.getY() + padding.top, region.getY() + region.getHeight() - padding.bottom,
                region.getY() + region.getHeight()};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Sizes are clamped at 0, so insets larger than the region give empty parts rather
                // than negative ones.
                float w = Math.max(0f, xs[col + 1] - xs[col]);
                float h = Math.max(0f, ys[row + 1] - ys[row]);
                // All parts share the region's base texture.
                parts[row * 3 + col] = new SubTexture(texture, xs[col], ys[row], w, h);
            }
        }
    }

    public SubTexture getPart(int index) {
        return parts[index];
    }
}
