/*
 * Gives motion scripts their screen-x span as world-x bounds, recomputed on each call from the
 * actor's current depth, projector and width.
 */
package app.actor

/**
 * A script that moves its actor across the screen between [minX] and [maxX] (screen x). The
 * world-x bounds for the actor's depth reach half its width past them, so the actor has fully
 * left the span when it crosses one; subclasses move it in [doTick] and finish there.
 */
open class ActorMotion(actor: Actor) : ActorScript(actor) {
    var minX = 0f
    var maxX = 0f

    fun minWorldX(): Float = screenToWorldX(minX) - actor.width / 2

    fun maxWorldX(): Float = screenToWorldX(maxX) + actor.width / 2

    private fun screenToWorldX(x: Float): Float {
        // Without a projector, screen x is taken as world x unchanged.
        val projector = actor.getProjector() ?: return x
        return projector.unprojectX(x, actor.getWorldZ())
    }
}
