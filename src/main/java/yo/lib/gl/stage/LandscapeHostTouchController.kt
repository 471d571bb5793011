package yo.lib.gl.stage

import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import kotlin.math.abs

/**
 * Touches on the landscape host: watches every touch on the stage that falls on the host (also
 * those its landscape's parts take) and tells of a double tap (two downs within [DOUBLE_TAP_MS]
 * and [DOUBLE_TAP_SLOP] pixels) through [onDoubleTouch], with the second down as the event; a
 * listener that consumes it keeps the tap from the landscape.
 */
class LandscapeHostTouchController(private val host: LandscapeHost) {
    @JvmField
    val onDoubleTouch = Signal<Event>()
    private var lastDownMs = Long.MIN_VALUE / 2
    private var lastX = 0f
    private var lastY = 0f
    private var stage: Stage? = null
    private val point = Point()

    private val onTouch = EventListener<MouseEvent> { e -> handle(e!!) }

    fun start() {
        if (stage != null) return
        val s = checkNotNull(host.stage) { "host not on stage" }
        stage = s
        s.onTouch.add(onTouch)
    }

    private fun isOnHost(e: MouseEvent): Boolean {
        if (!host.isWorldVisible) return false
        host.globalToLocal(point.set(e.x, e.y), point)
        val w = host.width
        val h = host.height
        return w.isNaN() || h.isNaN() || (point.x >= 0f && point.x < w && point.y >= 0f && point.y < h)
    }

    private fun handle(e: MouseEvent) {
        if (!e.isDown || !isOnHost(e)) return
        val now = e.timeMs
        if (now - lastDownMs <= DOUBLE_TAP_MS && abs(e.x - lastX) <= DOUBLE_TAP_SLOP && abs(e.y - lastY) <= DOUBLE_TAP_SLOP) {
            lastDownMs = Long.MIN_VALUE / 2
            onDoubleTouch.dispatch(e)
            return
        }
        lastDownMs = now
        lastX = e.x
        lastY = e.y
    }

    fun dispose() {
        stage?.onTouch?.remove(onTouch)
        stage = null
        onDoubleTouch.removeAll()
    }

    companion object {
        const val DOUBLE_TAP_MS = 300L
        const val DOUBLE_TAP_SLOP = 40f
    }
}
