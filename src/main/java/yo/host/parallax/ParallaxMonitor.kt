/*
 * Registers a sensor listener on start and removes it on stop. Each reading goes through
 * onRotationVector, which turns the rotation vector into pitch and roll with the SensorManager
 * helpers. The first reading after each start becomes the base, and each later reading stores the
 * clamped difference in one shared Point and dispatches onChange. Readings can also be fed in
 * directly, since onRotationVector is public.
 */
package yo.host.parallax

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import rs.lib.mp.ContextHolder
import rs.lib.mp.display.Point
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The device's tilt for the landscape's parallax, from the rotation sensor while started: the
 * pitch and roll change since the start, in radians, each kept within [MAX_ANGLE]. Listeners of
 * [onChange] hear each new reading.
 */
class ParallaxMonitor {
    @JvmField
    val onChange = EventDispatcher<Event>()

    private val rotation = Point(0f, 0f)
    /**
     * The pitch and roll of the first reading since start. It stays null until that reading
     * arrives, so that reading only sets it and dispatches nothing.
     */
    private var base: FloatArray? = null
    private var started = false
    /**
     * Reused scratch arrays for the 3x3 rotation matrix and the azimuth, pitch, roll triple, so a
     * reading allocates no arrays.
     */
    private val matrix = FloatArray(9)
    private val angles = FloatArray(3)

    private val manager: SensorManager?
        get() = ContextHolder.getContext().getSystemService(Context.SENSOR_SERVICE) as SensorManager?

    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            onRotationVector(event.values)
        }

        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        }
    }

    /** The tilt since the start: x from the pitch, y from the roll. */
    fun getRotation(): Point = rotation

    fun start() {
        if (started) return
        started = true
        base = null
        val m = manager ?: return
        // Prefers the game rotation vector and falls back to the plain one; with neither, no
        // listener is registered.
        val sensor = m.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR) ?: m.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        m.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
    }

    fun stop() {
        if (!started) return
        started = false
        manager?.unregisterListener(listener)
    }

    /** A rotation-vector reading: the first one is the base, later ones move the tilt. */
    fun onRotationVector(vector: FloatArray) {
        SensorManager.getRotationMatrixFromVector(matrix, vector)
        SensorManager.getOrientation(matrix, angles)
        val b = base
        if (b == null) {
            base = floatArrayOf(angles[1], angles[2])
            return
        }
        // Example: a base pitch of 0.1 and a reading of 0.6 give 0.5, which is clamped to 0.35
        // (MAX_ANGLE, about 20 degrees).
        rotation.x = clamp(angles[1] - b[0])
        rotation.y = clamp(angles[2] - b[1])
        onChange.dispatch(Event("change"))
    }

    private fun clamp(v: Float): Float = v.coerceIn(-MAX_ANGLE, MAX_ANGLE)

    companion object {
        const val MAX_ANGLE = 0.35f
    }
}
