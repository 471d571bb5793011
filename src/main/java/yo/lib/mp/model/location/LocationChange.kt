package yo.lib.mp.model.location

/**
 * What changed in a landscape's location (the payload of its onChange): [switched] when another
 * location is shown, else the shown location's info changed.
 */
class LocationChange(val switched: Boolean)
