/*
 * Gives the "sunGlow" part a plain DisplayContainer as its display object, so the glow content can
 * be added into it.
 */
package yo.lib.gl.stage.landscape

import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.DisplayObject

/**
 * The sun glow layer of a landscape view, above the land. Its content (the sun glow box of the
 * sky) goes into this part's container.
 */
class SunGlowBoxPart : LandscapePart("sunGlow") {
    override fun doCreateDob(): DisplayObject = DisplayContainer()
}
