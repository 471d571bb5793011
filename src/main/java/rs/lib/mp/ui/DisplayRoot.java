/*
 * Wraps a loaded UI texture atlas with the scale its art is drawn at. It makes sprites from named
 * regions and disposes the atlas.
 */
package rs.lib.mp.ui;

import rs.lib.mp.display.Sprite;
import rs.lib.mp.display.SubTexture;
import rs.lib.mp.display.TextureAtlas;

/**
 * The loaded UI library: its atlas, and sprites made from the atlas' named regions at the UI scale.
 */
public final class DisplayRoot {
    private final TextureAtlas atlas;
    private final float scale;

    public DisplayRoot(TextureAtlas atlas, float scale) {
        this.atlas = atlas;
        this.scale = scale;
    }

    public TextureAtlas getAtlas() {
        return atlas;
    }

    /** How much the atlas art is enlarged on screen (above 1 when a lower bucket's art is used). */
    public float getScale() {
        return scale;
    }

    /** A sprite showing the named region, scaled to the UI; null when the atlas lacks it. */
    public Sprite create(String name) {
        // Null from the atlas is passed on, so callers must check.
        SubTexture region = atlas.getTexture(name);
        if (region == null) {
            return null;
        }
        Sprite sprite = new Sprite(region);
        // With a scale of 2, a 50-pixel region is drawn 100 pixels wide.
        sprite.setScale(scale);
        return sprite;
    }

    public void dispose() {
        // The atlas's regions back the sprites made by create.
        atlas.dispose();
    }
}
