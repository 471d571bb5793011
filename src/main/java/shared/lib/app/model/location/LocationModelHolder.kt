/*
 * Creates one LocationModel when the object is first used; get always returns that same instance.
 */
package shared.lib.app.model.location

import yo.lib.mp.model.location.LocationModel

/**
 * The process-wide location model.
 */
object LocationModelHolder {
    private val model = LocationModel()

    @JvmStatic
    fun get(): LocationModel = model
}
