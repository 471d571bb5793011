package yo.lib.mp.model.location.moment

/**
 * The moment shown for a location: a UTC time, and whether the sun is below the horizon there.
 */
class Moment {
    var timeMs: Long = 0L
    var isNight: Boolean = false
}
