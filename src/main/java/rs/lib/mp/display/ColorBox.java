/*
 * Adds nothing to Sprite but a public no-argument constructor.
 */
package rs.lib.mp.display;

/**
 * A box of one solid colour (a sprite without a texture); its owner gives it its size.
 */
public class ColorBox extends Sprite {
    public ColorBox() {
        super();
    }
}
