/*
 * start records the current value and time, then posts the first step. Each step computes the
 * elapsed fraction, writes the eased value and reposts itself on the same controller until the
 * fraction reaches 1. A generation counter lets cancel, or a later start, orphan steps that are
 * already posted.
 */
package rs.lib.mp.animator

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.thread.ThreadController
import rs.lib.mp.time.Clock

/**
 * Animates a float value from where it stands to [target] over [duration] ms, eased in and out.
 * It steps once a frame on the GL thread (once per turn on another thread that starts it) and writes
 * each value through [setter]; [onFinish] fires when the target is reached.
 */
class FloatTween(private val getter: () -> Float, private val setter: (Float) -> Unit) {
    @JvmField
    val onFinish = EventDispatcher<Event>()
    private var duration = 300L
    private var target = 0f
    private var from = 0f
    private var startMs = 0L
    private var running = false
    /**
     * Each step carries the generation it was posted with and stops when that no longer matches,
     * so a restart leaves only one chain of steps running.
     */
    private var generation = 0
    private var thread: ThreadController? = null
    var interpolator: EasingInterpolator? = EasingInterpolator()

    fun getDuration(): Long = duration

    fun setDuration(value: Long) {
        duration = value
    }

    fun getTarget(): Float = target

    fun setTarget(value: Float) {
        target = value
    }

    fun isRunning(): Boolean = running

    fun start() {
        from = getter()
        startMs = Clock.now()
        running = true
        val g = ++generation
        val t = frameThread()
        thread = t
        // With no duration the single step runs at once: phase is 1, the target is written, and
        // onFinish fires before start returns.
        if (duration <= 0L) {
            step(g)
            return
        }
        t.post { step(g) }
    }

    /** The GL thread's controller when called on it (its work runs once a frame), else the caller's. */
    private fun frameThread(): ThreadController {
        // A gl() that throws is treated the same as having no GL controller.
        val gl = try {
            ThreadController.gl()
        } catch (e: IllegalStateException) {
            null
        }
        if (gl != null && gl.isThisThread() && !gl.isDisposed) return gl
        return ThreadController.current() ?: ThreadController.main()
    }

    fun cancel() {
        running = false
        generation++
    }

    private fun step(g: Int) {
        if (!running || g != generation) return
        val phase = if (duration <= 0L) 1f else ((Clock.now() - startMs).toFloat() / duration).coerceIn(0f, 1f)
        // With interpolator set to null the value moves linearly. Example: from 0 to target 10, at
        // 150 ms into 300 ms the phase is 0.5 and the value is 5.
        val k = interpolator?.getInterpolation(phase) ?: phase
        setter(from + (target - from) * k)
        if (phase >= 1f) {
            running = false
            onFinish.dispatch(Event("finish"))
            return
        }
        checkNotNull(thread).post { step(g) }
    }
}
