/*
 * Adds a public, mutable lane list to the base street.
 */
package yo.lib.gl.town.car

import yo.lib.gl.town.street.Street
import yo.lib.gl.town.street.StreetLane

/** A street for cars, with its lanes. */
class CarStreet : Street() {
    @JvmField
    val lanes = ArrayList<StreetLane>()
}
