/*
 * Registers on the ticker when constructed and leaves it in dispose; between the two, each tick
 * updates both counters.
 */
package yo.app.landscape

import app.weather.thunder.LandscapeContext
import rs.lib.mp.Log2
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener

/**
 * Watches the landscape's frame ticks and counts the long frames (over [LONG_FRAME_MS]) while the
 * landscape plays; a run of long frames is logged once.
 */
class NanoMonitor(private val context: LandscapeContext) {
    var longFrameCount = 0
        private set
    private var run = 0

    private val onTick = EventListener<Event> {
        val delta = context.ticker.deltaMs
        if (context.isPlay() && delta > LONG_FRAME_MS) {
            // longFrameCount never resets. The run is logged only when it reaches exactly 5, so
            // eight long frames in a row log once, at the fifth.
            longFrameCount++
            run++
            if (run == LOG_RUN) Log2.warn("NanoMonitor: $LOG_RUN long frames in a row, last ${delta}ms")
        } else {
            // Frames while the landscape is not playing reset the run, just as short frames do.
            run = 0
        }
    }

    init {
        context.ticker.onTick.add(onTick)
    }

    fun dispose() {
        context.ticker.onTick.remove(onTick)
    }

    companion object {
        const val LONG_FRAME_MS = 100L
        private const val LOG_RUN = 5
    }
}
