/*
 * A frame clock that its owner advances by calling tick with a time. Each tick records the time
 * and the gap since the previous tick, then dispatches one reused event to onTick unless the clock
 * is paused.
 */
package rs.lib.mp.time

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Frame clock of a stage: its owner calls [tick] once per frame; listeners of [onTick]
 * read [time] (ms) and [delta] (ms since the previous tick). While paused no ticks go out.
 */
class Ticker {

    @JvmField
    val onTick = EventDispatcher<Event>()

    var time = 0L
        private set

    var delta = 0L
        private set

    /** The same as [delta]: ms since the previous tick. */
    @JvmField
    var deltaMs = 0L

    var isPaused = false

    private val tickEvent = Event("tick")

    fun tick(timeMs: Long) {
        // The first tick reports 0. Ticks at 1000 and then 1016 give 16, and a clock that steps
        // back gives 0.
        delta = if (time == 0L) 0L else (timeMs - time).coerceAtLeast(0L)
        time = timeMs
        deltaMs = delta
        // Time still advances while paused, so the first tick after resuming reports one frame's
        // gap, not the length of the pause.
        if (isPaused) return
        // The event object is reused, so the consumed flag a listener set on an earlier tick is
        // reset first.
        tickEvent.consumed = false
        onTick.dispatch(tickEvent)
    }

    fun tick() = tick(Clock.now())
}
