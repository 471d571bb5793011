/*
 * Sets the part name to "precipiBox" and adds nothing else; subclasses do the drawing.
 */
package yo.lib.gl.stage.landscape

/**
 * The rain/snow cover of a landscape, the last part of its tree. The base covers nothing;
 * the weather cover (PrecipiBox) draws the precipitation.
 */
open class MpPrecipiBox : LandscapePart() {
    init {
        name = "precipiBox"
    }
}
