package yo.lib.gl.stage.landscape

import app.weather.thunder.LandscapeContext
import yo.lib.gl.stage.cover.PrecipiBox

/**
 * The base of the app's landscapes (ocean, summer, photo, sky...), which a LandscapeInfo's builder
 * makes. Everything it does is in [MpLandscape]; parts see their landscape as this type.
 */
open class Landscape : MpLandscape() {
    /** The app's landscapes show rain and snow over their views. */
    override fun doCreatePrecipiBox(context: LandscapeContext): MpPrecipiBox = PrecipiBox(context)
}
