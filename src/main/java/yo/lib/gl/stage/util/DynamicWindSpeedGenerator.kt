/*
 * Keeps a base value and an offset that walks toward a random target within the radius; the value
 * is their sum. A repeat timer calls step with its delay in seconds, and each step moves the
 * offset by rate times time. On arrival, a new target and a new rate from the functor are drawn.
 * Base and radius may change at any time: the offset and target are clamped into the new radius,
 * and a change event is sent when the value moves.
 */
package yo.lib.gl.stage.util

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.math.RandomUtil
import rs.lib.mp.time.RepeatTimer
import kotlin.math.abs
import kotlin.math.min

/**
 * A gusty wind value: it wanders around [setBaseValue] within [setRadius], heading for a random
 * target and moving at a rate (units per second) that the interpolation functor picks, a new
 * target once it arrives. Ticks [setFps] times a second while playing; [onChange] follows each
 * change of [value].
 */
class DynamicWindSpeedGenerator {
    @JvmField
    val onChange = EventDispatcher<Event>()

    private var baseValue = 0f
    private var radius = 0f
    private var offset = 0f
    private var targetOffset = 0f
    private var rate = 0f
    private var functor = SimpleInterpolationFunctor(0f, 0f)
    /**
     * The delay starts at 40 ms until setFps replaces it.
     */
    private val timer = RepeatTimer(1000L / 25)
    /**
     * Steps by the timer's current delay, so a changed fps changes both the tick rate and the step
     * length.
     */
    private val tick: (Event) -> Unit = { step(timer.delay / 1000f) }

    init {
        timer.onTick.add(tick)
    }

    val value: Float
        get() = baseValue + offset

    fun setFps(fps: Float) {
        // Example: 10 fps gives a 100 ms delay; anything above 1000 fps is held at 1 ms.
        timer.delay = (1000f / fps).toLong().coerceAtLeast(1L)
    }

    fun setBaseValue(value: Float) {
        // An unchanged base sends no event.
        if (baseValue == value) return
        baseValue = value
        onChange.dispatch(Event("change"))
    }

    fun setRadius(value: Float) {
        radius = abs(value)
        // Example: an offset of 4 with a new radius of 3 becomes 3 and fires a change. The target
        // is clamped too, so it stays reachable.
        val clamped = offset.coerceIn(-radius, radius)
        targetOffset = targetOffset.coerceIn(-radius, radius)
        if (clamped != offset) {
            offset = clamped
            onChange.dispatch(Event("change"))
        }
    }

    fun setInterpolationFunctor(value: SimpleInterpolationFunctor) {
        functor = value
        // A rate is drawn at once, so the new range already applies to the current target.
        rate = value.nextRate()
    }

    fun isPlay(): Boolean = timer.isRunning

    fun setPlay(value: Boolean) {
        timer.isRunning = value
    }

    /** Moves the value by [seconds] of wandering. */
    fun step(seconds: Float) {
        // With a zero radius the offset jumps straight back to the base.
        if (radius == 0f) {
            if (offset == 0f) return
            offset = 0f
            onChange.dispatch(Event("change"))
            return
        }
        val d = targetOffset - offset
        val move = rate * seconds
        // Within one step of the target, the offset snaps to it and the next target and rate are
        // drawn. Example: offset 1, target 1.5, rate 2 and 0.1 s give a move of 0.2 < 0.5, so the
        // offset becomes 1.2.
        if (abs(d) <= move) {
            offset = targetOffset
            targetOffset = RandomUtil.randomFloat(-radius, radius)
            rate = functor.nextRate()
        } else {
            offset += if (d > 0) move else -move
        }
        // At a zero rate nothing moves, so no event is sent.
        if (move != 0f) onChange.dispatch(Event("change"))
    }

    fun dispose() {
        timer.dispose()
        onChange.removeAll()
    }

    /** Rates of change (units per second) from [min] to [max], one picked per target. */
    class SimpleInterpolationFunctor(private val min: Float, private val max: Float) {
        /**
         * The bounds may be given in either order.
         */
        fun nextRate(): Float = RandomUtil.randomFloat(min(min, max), maxOf(min, max))
    }
}
