/*
 * Holds one bolt sprite inside a container, so the container, not the sprite, is what gets moved
 * and scaled.
 */
package yo.lib.gl.stage.sky.lightening

import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Sprite

/** One lightning bolt on the sky: its sprite [body] in a container that is placed and scaled. */
class Lightening(val body: Sprite) : DisplayContainer() {
    init {
        addChild(body)
    }
}
