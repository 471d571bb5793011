package yo.lib.gl.stage.landscape

/**
 * The land layer of a landscape view: a container named "land" that the view scales and places
 * below the horizon, and that the landscape's own parts fill.
 */
open class LandPart : LandscapePart("land")
