/*
 * Draws a stretchable round rect as nine child sprites, one per part of a RoundRectTextures, added
 * row by row in the same order as the texture parts. setSize places them: corner sprites keep the
 * padding size, edge sprites stretch along one axis and the centre sprite along both.
 */
package rs.lib.mp.ui.skin;

import rs.lib.mp.display.DisplayContainer;
import rs.lib.mp.display.Padding;
import rs.lib.mp.display.Sprite;
import rs.lib.mp.ui.texture.RoundRectTextures;

/**
 * A nine-part round rect of any size drawn from {@link RoundRectTextures}: the corners keep the
 * insets' size, the edges and the centre stretch.
 */
public final class RoundRectSkin extends DisplayContainer {
    public final RoundRectTextures textures;
    private final Sprite[] parts = new Sprite[9];
    private float width;
    private float height;

    public RoundRectSkin(RoundRectTextures textures) {
        this.textures = textures;
        for (int i = 0; i < 9; i++) {
            parts[i] = new Sprite(textures.getPart(i));
            addChild(parts[i]);
        }
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
        Padding p = textures.padding;
        // Column x positions are the left edge, the end of the left inset, and the start of the
        // right column, which is never left of the left inset. For example, width 100 with insets
        // 10 and 12 gives 0, 10 and 88.
        float[] xs = {0f, p.left, Math.max(p.left, width - p.right)};
        // Column widths clamp the middle one at 0. Width 15 with insets 10 and 12 gives widths 10,
        // 0 and 12, with the right column starting at 10.
        float[] ws = {p.left, Math.max(0f, width - p.left - p.right), p.right};
        // Rows use the same scheme with the top and bottom insets.
        float[] ys = {0f, p.top, Math.max(p.top, height - p.bottom)};
        float[] hs = {p.top, Math.max(0f, height - p.top - p.bottom), p.bottom};
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Index row * 3 + col matches the part order of RoundRectTextures, so index 4 is
                // the centre.
                Sprite s = parts[row * 3 + col];
                s.setX(xs[col]);
                s.setY(ys[row]);
                s.setSize(ws[col], hs[row]);
            }
        }
    }

    /**
     * Tints all nine sprites alike.
     */
    public void setColor(int color) {
        for (Sprite s : parts) {
            s.setColor(color);
        }
    }

    public Sprite getPart(int index) {
        return parts[index];
    }
}
