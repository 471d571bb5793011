/*
 * A mutable three-float vector: set(), transform() and normalize() change it in place, while
 * copy() and xz() return new vectors.
 */
package rs.lib.mp.gl.shader

import kotlin.math.sqrt

/** A GLSL-style vec3 for shader math. */
class Vector3(var x: Float, var y: Float, var z: Float) {

    fun set(v: Vector3) {
        x = v.x
        y = v.y
        z = v.z
    }

    fun copy() = Vector3(x, y, z)

    /**
     * Applies the 2x2 rotation [rot] (column-major, as [Vector4.createRotation] makes it) to the
     * (y, z) pair: a turn about the x axis. Returns this.
     */
    fun transform(rot: Vector4): Vector3 {
        // With createRotation(π/2), rot is (0, 1, -1, 0), so (y, z) = (1, 0) becomes (0, 1).
        val ny = rot.x * y + rot.z * z
        val nz = rot.y * y + rot.w * z
        y = ny
        z = nz
        return this
    }

    fun normalize() {
        val l = sqrt(x * x + y * y + z * z)
        // A zero vector is left unchanged.
        if (l > 0f) {
            x /= l
            y /= l
            z /= l
        }
    }

    fun xz() = Vector2(x, z)
}
