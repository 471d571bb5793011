/*
 * Moves the FlagPart's flag from its own height below the pole's foot up to topY - bottomY, driven
 * by the deltaMs of the context ticker. Start resets the time, places the flag and subscribes.
 * Once DURATION_MS has passed, tick unsubscribes the controller itself.
 */
package yo.lib.gl.effects.flag

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Raises the flag of a [FlagPart]: the flag starts at the foot of its pole and climbs, slowing
 * down, to the top in [DURATION_MS] of the landscape's frame time.
 */
class FlagRiseController(private val part: FlagPart) {
    private var elapsedMs = 0L
    private var running = false

    private val onTick = EventListener<Event> { tick(part.context.ticker.deltaMs) }

    fun start() {
        elapsedMs = 0L
        place()
        running = true
        part.context.ticker.onTick.add(onTick)
    }

    private fun tick(deltaMs: Long) {
        elapsedMs += deltaMs
        place()
        if (elapsedMs >= DURATION_MS) dispose()
    }

    private fun place() {
        val flag = part.flag ?: return
        val top = (part.topY - part.bottomY).toFloat()
        val foot = -flag.height
        val k = (elapsedMs.toFloat() / DURATION_MS).coerceIn(0f, 1f)
        // The curve 1-(1-k)^2 covers ground fast at first: halfway, k = 0.5 gives 0.75 of the
        // climb.
        val eased = 1f - (1f - k) * (1f - k)
        flag.setY(foot + (top - foot) * eased)
    }

    fun dispose() {
        if (!running) return
        running = false
        part.context.ticker.onTick.remove(onTick)
    }

    companion object {
        const val DURATION_MS = 4000L
    }
}
