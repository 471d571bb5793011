/*
 * Holds a road's actors in insertion order; add skips an actor that is already listed.
 */
package yo.lib.gl.town.street

import app.actor.Actor

/** A road of the town and the actors on it. */
open class Street {
    @JvmField
    val actors = ArrayList<Actor>()

    fun add(actor: Actor) {
        if (!actors.contains(actor)) actors.add(actor)
    }

    fun remove(actor: Actor) {
        actors.remove(actor)
    }
}
