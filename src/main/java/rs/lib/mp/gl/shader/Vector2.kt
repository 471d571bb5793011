/*
 * Two-float vector math for shader uniforms. Values change only through the x and y setters or
 * normalize(); every other operation returns a new Vector2 and leaves this one unchanged.
 */
package rs.lib.mp.gl.shader

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A GLSL-style vec2 for shader uniforms: [data] is the array handed to GL, [x] and [y] are views
 * on it. mul/scale/multiply/add/sub/rotate give new vectors; normalize works in place.
 */
class Vector2(x: Float, y: Float) {
    val data = floatArrayOf(x, y)

    constructor() : this(0f, 0f)

    constructor(v: Float) : this(v, v)

    var x: Float
        get() = data[0]
        set(value) {
            data[0] = value
        }

    var y: Float
        get() = data[1]
        set(value) {
            data[1] = value
        }

    fun mul(k: Float) = Vector2(x * k, y * k)

    fun scale(k: Float) = mul(k)

    fun multiply(k: Float) = mul(k)

    fun add(v: Vector2) = Vector2(x + v.x, y + v.y)

    fun sub(v: Vector2) = Vector2(x - v.x, y - v.y)

    fun subtract(v: Vector2) = sub(v)

    fun dot(v: Vector2) = x * v.x + y * v.y

    /** Turned by [degrees] (clockwise on screen, where y points down). */
    fun rotate(degrees: Float): Vector2 {
        val a = Math.toRadians(degrees.toDouble())
        val c = cos(a).toFloat()
        val s = sin(a).toFloat()
        // A standard 2D rotation: (1, 0) turned by 90 gives (0, 1), within float rounding.
        return Vector2(x * c - y * s, x * s + y * c)
    }

    fun normalize() {
        val l = sqrt(x * x + y * y)
        // A zero vector stays zero instead of being divided by zero.
        if (l > 0f) {
            x /= l
            y /= l
        }
    }

    override fun equals(other: Any?) = other is Vector2 && other.x == x && other.y == y

    /**
     * Hashes the same two floats that equals compares.
     */
    override fun hashCode() = data.contentHashCode()

    override fun toString() = "($x, $y)"
}
