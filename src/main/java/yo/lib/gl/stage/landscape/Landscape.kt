package yo.lib.gl.stage.landscape

/**
 * The base of the app's landscapes (ocean, summer, photo...), which a LandscapeInfo's builder
 * makes. The GL stage gives it its display part.
 */
open class Landscape
