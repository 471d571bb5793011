package rs.lib.mp.time

import android.os.Handler
import android.os.Looper
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * Dispatches [onTick] every [delay] ms, [repeatCount] times (0 = without end), on the
 * looper of the thread that created it (the main looper when that thread has none).
 * [onFinish] goes out after the last tick.
 */
class RepeatTimer @JvmOverloads constructor(delay: Long, var repeatCount: Int = 0) {

    @JvmField
    val onTick = EventDispatcher<Event>()

    @JvmField
    val onFinish = EventDispatcher<Event>()

    var delay: Long = delay
        set(value) {
            field = value
            if (isRunning) {
                handler.removeCallbacks(runnable)
                handler.postDelayed(runnable, value)
            }
        }

    var isRunning = false
        private set

    /** Ticks made since the last start or reset. */
    var currentCount = 0
        private set

    private val handler = Handler(Looper.myLooper() ?: Looper.getMainLooper())

    private val runnable = Runnable { onTimer() }

    fun start() {
        if (isRunning) return
        isRunning = true
        handler.postDelayed(runnable, delay)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        handler.removeCallbacks(runnable)
    }

    /** Stops and clears the tick count. */
    fun reset() {
        stop()
        currentCount = 0
    }

    fun setRunning(value: Boolean) {
        if (value) start() else stop()
    }

    private fun onTimer() {
        if (!isRunning) return
        currentCount++
        val last = repeatCount > 0 && currentCount >= repeatCount
        if (!last) {
            handler.postDelayed(runnable, delay)
        } else {
            isRunning = false
        }
        onTick.dispatch(Event("tick"))
        if (last) {
            onFinish.dispatch(Event("finish"))
        }
    }
}
