/*
 * Routes stage touches and GL view gestures that begin on the landscape host. Every touch that
 * passes isOnHost feeds a double-tap check, which keeps the time and position of the previous
 * down. Scroll and scale gestures choose one drag mode on their first event on the host and keep
 * it until the last finger lifts or a pinch begins. Call start() once the host is on a stage, and
 * dispose() to detach all three listeners.
 */
package yo.lib.gl.stage

import rs.lib.mp.display.GlScaleEvent
import rs.lib.mp.display.GlScrollEvent
import rs.lib.mp.display.MouseEvent
import rs.lib.mp.display.Point
import rs.lib.mp.display.Stage
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.lib.gl.stage.landscape.LandscapeView
import kotlin.math.abs

/**
 * Touches on the landscape host: watches every touch on the stage that falls on the host (also
 * those its landscape's parts take) and tells of a double tap (two downs within [DOUBLE_TAP_MS]
 * and [DOUBLE_TAP_SLOP] pixels) through [onDoubleTouch], with the second down as the event; a
 * listener that consumes it keeps the tap from the landscape.
 *
 * The GL view's gestures that start on the host: a drag mostly up or down goes to [folder] (up
 * opens, down closes; its phase is the finger's rise over [FOLDER_DRAG_SHARE] of the host's
 * height), a drag mostly sideways pans the landscape's view, a pinch zooms it about its focus.
 */
class LandscapeHostTouchController(private val host: LandscapeHost, private val view: YoGLSurfaceView, private val folder: FolderDrag) {
    /** What a vertical drag moves: the main screen's inspector folder. */
    interface FolderDrag {
        fun startTransition(scrollDelta: Float, open: Boolean)
        fun updateAlphaPhase(alphaPhase: Float)
        fun completeTransition()
    }

    @JvmField
    val onDoubleTouch = Signal<Event>()
    private var drag = DRAG_NONE
    /**
     * This is half of Long.MIN_VALUE so that now - lastDownMs cannot overflow yet stays far above
     * DOUBLE_TAP_MS. As a result, the first down can never count as the second tap of a pair.
     */
    private var lastDownMs = Long.MIN_VALUE / 2
    private var lastX = 0f
    private var lastY = 0f
    private var stage: Stage? = null
    private val point = Point()

    private val onTouch = EventListener<MouseEvent> { e -> handle(e!!) }

    fun start() {
        // A second start() is ignored while the controller is attached. checkNotNull throws
        // IllegalStateException if the host is not on a stage yet.
        if (stage != null) return
        val s = checkNotNull(host.stage) { "host not on stage" }
        stage = s
        s.onTouch.add(onTouch)
        view.onGlScroll.add(onScroll)
        view.onGlScale.add(onScale)
    }

    private fun isOnHost(e: MouseEvent): Boolean {
        if (!host.isWorldVisible) return false
        // The conversion is written back into the shared point, so no object is allocated per
        // event.
        host.globalToLocal(point.set(e.x, e.y), point)
        val w = host.width
        val h = host.height
        // A host whose size is NaN accepts every point. Otherwise the test is half-open: with a
        // width of 100, x may be 0 up to just under 100, but not 100 itself.
        return w.isNaN() || h.isNaN() || (point.x >= 0f && point.x < w && point.y >= 0f && point.y < h)
    }

    private fun handle(e: MouseEvent) {
        // Every new down clears the mode, so the first scroll of each gesture decides the mode
        // afresh.
        if (e.action == MouseEvent.ACTION_DOWN) drag = DRAG_NONE
        // the last finger up ends the drag
        if (e.action == MouseEvent.ACTION_UP || e.isCancel) {
            if (drag == DRAG_VERTICAL) folder.completeTransition()
            drag = DRAG_NONE
        }
        // Only down events on the visible host reach the double-tap check. Other events leave the
        // stored previous down unchanged.
        if (!e.isDown || !isOnHost(e)) return
        val now = e.timeMs
        // Example: a down at 1000 ms at (10, 10), then another at 1250 ms at (40, 45), is a double
        // tap, because 250 ≤ 300 and both offsets are ≤ 40.
        if (now - lastDownMs <= DOUBLE_TAP_MS && abs(e.x - lastX) <= DOUBLE_TAP_SLOP && abs(e.y - lastY) <= DOUBLE_TAP_SLOP) {
            // The stored down is reset so that a third quick tap starts a new pair instead of
            // firing again.
            lastDownMs = Long.MIN_VALUE / 2
            onDoubleTouch.dispatch(e)
            return
        }
        lastDownMs = now
        lastX = e.x
        lastY = e.y
    }

    private val onScroll = EventListener<GlScrollEvent> { e -> scroll(e!!) }

    private fun scroll(e: GlScrollEvent) {
        if (drag == DRAG_NONE) {
            if (!isOnHost(e.e1)) return
            // The gesture's start point e1 and its current point e2 decide the axis. When the two
            // offsets are equal, the drag counts as horizontal.
            val vertical = abs(e.e2.y - e.e1.y) > abs(e.e2.x - e.e1.x)
            drag = if (vertical) DRAG_VERTICAL else DRAG_HORIZONTAL
            // A finger moving up (e2.y < e1.y) opens the folder, and one moving down closes it.
            if (vertical) folder.startTransition(folderPhase(e), e.e2.y < e.e1.y)
        }
        if (drag == DRAG_VERTICAL) folder.updateAlphaPhase(folderPhase(e))
        val landscapeView = host.landscapeView
        // Horizontal drags pan only sideways; the vertical pan passed is always 0.
        if (drag == DRAG_HORIZONTAL && canTransform(landscapeView)) landscapeView.shiftPan(-e.dx, 0f)
    }

    /**
     * Example: on a host 1000 px high, a 150 px upward drag gives 0.5 and a 300 px drag gives 1.
     * Downward drags give negative values, and the result is not clamped.
     */
    private fun folderPhase(e: GlScrollEvent): Float = (e.e1.y - e.e2.y) / (host.height * FOLDER_DRAG_SHARE)

    private val onScale = EventListener<GlScaleEvent> { e -> scale(e!!) }

    private fun scale(e: GlScaleEvent) {
        // A pinch that begins on the host first completes any vertical folder drag. It then owns
        // the gesture until the next down or until the last finger lifts.
        if (e.phase == GlScaleEvent.PHASE_BEGIN && isOnHost(e.event)) {
            if (drag == DRAG_VERTICAL) folder.completeTransition()
            drag = DRAG_PINCH
        }
        val landscapeView = host.landscapeView
        if (drag == DRAG_PINCH && e.phase == GlScaleEvent.PHASE_SCALE && canTransform(landscapeView)) {
            landscapeView.setZoom(landscapeView.zoom * e.scaleFactor, e.focusX, e.focusY)
        }
    }

    /** A view with no land (the sky) has no transform to pan or zoom. */
    private fun canTransform(v: LandscapeView): Boolean = v.isReadyToTransform && v.defaultTransform != null

    /**
     * stage is cleared so that a later start() attaches again. Listeners on onDoubleTouch are
     * dropped, though, and must be added again.
     */
    fun dispose() {
        view.onGlScroll.remove(onScroll)
        view.onGlScale.remove(onScale)
        stage?.onTouch?.remove(onTouch)
        stage = null
        onDoubleTouch.removeAll()
    }

    companion object {
        const val DOUBLE_TAP_MS = 300L
        const val DOUBLE_TAP_SLOP = 40f
        const val FOLDER_DRAG_SHARE = 0.3f
        private const val DRAG_NONE = 0
        private const val DRAG_VERTICAL = 1
        private const val DRAG_HORIZONTAL = 2
        private const val DRAG_PINCH = 3
    }
}
