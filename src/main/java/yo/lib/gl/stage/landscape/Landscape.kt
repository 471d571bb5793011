package yo.lib.gl.stage.landscape

/**
 * The base of the app's landscapes (ocean, summer, photo, sky...), which a LandscapeInfo's builder
 * makes. Everything it does is in [MpLandscape]; parts see their landscape as this type.
 */
open class Landscape : MpLandscape()
