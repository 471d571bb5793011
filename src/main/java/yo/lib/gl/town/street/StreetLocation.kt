/*
 * Plain holder for a vehicle placement; lane must be assigned before it is read, and z stays NaN
 * unless a depth is set.
 */
package yo.lib.gl.town.street

/**
 * Where to put a vehicle: a lane, a screen x or an anchor at a border of the street (1 or 2), and
 * a depth (NaN: anywhere in the lane).
 */
class StreetLocation {
    lateinit var lane: StreetLane
    @JvmField
    var x = 0f
    @JvmField
    var anchor = 0
    @JvmField
    var z = Float.NaN
}
