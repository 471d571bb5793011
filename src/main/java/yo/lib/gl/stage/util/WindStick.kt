/*
 * Simulates one display object's sway. A repeat timer calls tick every 33 ms, and tick integrates
 * a spring that pulls toward the balance of force and stiffness, with the speed damped, then
 * writes the angle to the object's rotation. Callers set the force from the wind and toggle play.
 * reset puts the object upright, and dispose stops the timer.
 */
package yo.lib.gl.stage.util

import rs.lib.mp.display.DisplayObject
import rs.lib.mp.event.Event
import rs.lib.mp.time.RepeatTimer
import kotlin.math.abs

/**
 * A stem swaying in the wind: its display object turns about its pivot as a damped spring,
 * pushed by the wind force ([setForce]), held back by its [setStiffness], losing
 * [setDamping] of its swing speed every second.
 */
class WindStick(private val dob: DisplayObject) {
    private var name: String? = null
    private var stiffness = 8f
    private var damping = 0.9f
    private var force = 0f
    private var angle = 0f
    private var speed = 0f
    private val timer = RepeatTimer(TICK_MS)
    private val onTick: (Event) -> Unit = { tick(TICK_MS / 1000f) }

    init {
        timer.onTick.add(onTick)
    }

    fun getDob(): DisplayObject = dob

    fun getName(): String? = name

    fun setName(value: String?) {
        name = value
    }

    fun setStiffness(value: Float) {
        stiffness = value
    }

    fun setDamping(value: Float) {
        damping = value
    }

    fun setForce(value: Float) {
        force = value
    }

    fun getAngle(): Float = angle

    fun setPlay(value: Boolean) {
        timer.isRunning = value
    }

    /** Back upright, at rest. */
    fun reset() {
        angle = 0f
        speed = 0f
        dob.rotation = 0f
    }

    /** Moves the swing on by [seconds] (in small steps, so a long pause stays stable). */
    fun tick(seconds: Float) {
        var left = seconds
        while (left > 0f) {
            // Sub-steps are at most 33 ms: a 0.1 s call runs 33, 33, 33 and 1 ms.
            val dt = minOf(left, TICK_MS / 1000f)
            // The rest point is where force equals stiffness times angle: force 2 with stiffness 8
            // settles at 0.25.
            val accel = force - stiffness * angle
            speed += accel * dt
            // Example: damping 0.9 over a 0.033 s step keeps about 97% of the speed.
            speed *= 1f - damping * dt
            angle += speed * dt
            left -= dt
        }
        // The limit is applied once after the loop, and hitting it stops the swing.
        if (abs(angle) > MAX_ANGLE) {
            angle = if (angle > 0) MAX_ANGLE else -MAX_ANGLE
            speed = 0f
        }
        dob.rotation = angle
    }

    fun dispose() {
        timer.dispose()
    }

    companion object {
        private const val TICK_MS = 33L
        private const val MAX_ANGLE = 1.2f
    }
}
