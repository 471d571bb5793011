/*
 * Draws one textured rectangle for a shader pass. draw() writes four corners of x, y, u, v into a
 * float array, copies it to a direct buffer, points attributes 0 and 1 of the program in use at
 * it, and draws a four-vertex triangle strip. The caller must have bound the program and set its
 * uniforms first.
 */
package rs.lib.mp.gl.shader

import android.opengl.GLES20
import rs.lib.mp.display.Rectangle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer

/**
 * A full-screen style quad for shader passes: [draw] puts the position rectangle (clip space)
 * in attrib0 and the uv rectangle in attrib1 of the program in use, as a triangle strip.
 */
class Quad {
    /**
     * 16 floats of 4 bytes each: four corners of x, y, u, v.
     */
    private val vertices: FloatBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
    private val values = FloatArray(16)

    fun draw(position: Rectangle, uv: Rectangle) {
        val x0 = position.x
        val y0 = position.y
        val x1 = position.x + position.width
        val y1 = position.y + position.height
        val u0 = uv.x
        val v0 = uv.y
        val u1 = uv.x + uv.width
        val v1 = uv.y + uv.height
        // x, y, u, v per corner: bottom-left, bottom-right, top-left, top-right
        put(0, x0, y0, u0, v0)
        put(1, x1, y0, u1, v0)
        put(2, x0, y1, u0, v1)
        put(3, x1, y1, u1, v1)
        vertices.position(0)
        vertices.put(values)
        vertices.position(0)
        GLES20.glEnableVertexAttribArray(0)
        // A stride of 16 bytes is one corner; reading from float 0 gives x, y.
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, vertices)
        // Moving to float 2 makes attribute 1 read u, v from the same interleaved data.
        vertices.position(2)
        GLES20.glEnableVertexAttribArray(1)
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, vertices)
        // The strip order bottom-left, bottom-right, top-left, top-right makes two triangles that
        // cover the rectangle.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4)
        GLES20.glDisableVertexAttribArray(1)
        GLES20.glDisableVertexAttribArray(0)
    }

    private fun put(i: Int, x: Float, y: Float, u: Float, v: Float) {
        values[i * 4] = x
        values[i * 4 + 1] = y
        values[i * 4 + 2] = u
        values[i * 4 + 3] = v
    }
}
