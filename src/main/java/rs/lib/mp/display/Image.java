/*
 * Adds no behaviour to Sprite; the quad takes the subtexture's size through the Sprite
 * constructor.
 */
package rs.lib.mp.display;

/** A sprite showing one atlas region at its own size. */
public class Image extends Sprite {
    public Image(SubTexture subTexture) {
        super(subTexture);
    }
}
