/*
 * Four-float vector math whose values live in data. The x, y, z, w properties, the indexed
 * operators and the xy, zw and colour setters all write straight into it, while the arithmetic,
 * copy() and toFloatArray() hand out new objects or arrays. The same four floats serve as a colour
 * with alpha or as a 2x2 rotation matrix from createRotation().
 */
package rs.lib.mp.gl.shader

import kotlin.math.cos
import kotlin.math.sin

/**
 * A GLSL-style vec4 for shader uniforms (also a mat2, or a colour with alpha). [data] is the array
 * handed to GL; mul/sub/add/multiply give new vectors.
 */
class Vector4(x: Float, y: Float, z: Float, w: Float) {
    val data = floatArrayOf(x, y, z, w)

    constructor() : this(0f, 0f, 0f, 0f)

    constructor(v: Float) : this(v, v, v, v)

    /**
     * Packs two 2D vectors: xy into x, y and zw into z, w.
     */
    constructor(xy: Vector2, zw: Vector2) : this(xy.x, xy.y, zw.x, zw.y)

    constructor(color: Color, w: Float) : this(color.r, color.g, color.b, w)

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

    var z: Float
        get() = data[2]
        set(value) {
            data[2] = value
        }

    var w: Float
        get() = data[3]
        set(value) {
            data[3] = value
        }

    /**
     * The getter returns a new Vector2, so changing that vector does not touch this one; assign xy
     * to write back.
     */
    var xy: Vector2
        get() = Vector2(x, y)
        set(value) {
            x = value.x
            y = value.y
        }

    var zw: Vector2
        get() = Vector2(z, w)
        set(value) {
            z = value.x
            w = value.y
        }

    operator fun get(i: Int) = data[i]

    operator fun set(i: Int, value: Float) {
        data[i] = value
    }

    /** Takes the colour's r, g, b into x, y, z; w stays. */
    fun setColor(c: Color) {
        x = c.r
        y = c.g
        z = c.b
    }

    fun toColor() = Color(x, y, z)

    fun mul(k: Float) = Vector4(x * k, y * k, z * k, w * k)

    /**
     * Subtracts the scalar from all four components, w included.
     */
    fun sub(k: Float) = Vector4(x - k, y - k, z - k, w - k)

    fun add(v: Vector4) = Vector4(x + v.x, y + v.y, z + v.z, w + v.w)

    fun multiply(v: Vector4) = Vector4(x * v.x, y * v.y, z * v.z, w * v.w)

    fun copy() = Vector4(x, y, z, w)

    fun toFloatArray() = data.copyOf()

    /**
     * Equal when all four floats match in order.
     */
    override fun equals(other: Any?) = other is Vector4 && other.data.contentEquals(data)

    override fun hashCode() = data.contentHashCode()

    override fun toString() = "($x, $y, $z, $w)"

    companion object {
        /** A 2x2 rotation matrix by [radians], column-major as a GLSL mat2 uniform takes it. */
        fun createRotation(radians: Float): Vector4 {
            val c = cos(radians)
            val s = sin(radians)
            // Column-major: the first column is (c, s) and the second is (-s, c), so radians 0
            // gives (1, 0, -0, 1), the identity.
            return Vector4(c, s, -s, c)
        }
    }
}
