/*
 * Moves a car each tick: after the base vehicle tick, the speed is updated from the preferred
 * speed and acceleration, then the motion is advanced.
 */
package yo.lib.gl.town.car

import yo.lib.gl.town.street.StreetLife
import yo.lib.gl.town.vehicle.StreetVehicle

/** A town car with its headlight: it drives along its lane at its preferred speed until it leaves the street. */
class Car(streetLife: StreetLife) : StreetVehicle(streetLife, "Car", 1f) {
    init {
        addHeadlight(40f, 5f)
    }

    override fun tick(time: Long) {
        super.tick(time)
        // Speed comes first, so this tick's motion uses the updated speed.
        tickSpeed(time.toFloat(), preferredVx, preferredAcceleration)
        tickMotion(time.toFloat())
    }
}
