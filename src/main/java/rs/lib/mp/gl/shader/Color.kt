/*
 * An immutable RGB colour. The packed-int constructor takes bits 16..23, 8..15 and 0..7, so
 * 0xFF8000 gives r 1, g about 0.502 and b 0; every operation returns a new colour.
 */
package rs.lib.mp.gl.shader

/** An RGB colour with float channels (0..1 for a packed colour) for shader math. */
class Color(val r: Float, val g: Float, val b: Float) {

    /** From a packed 0xRRGGBB colour. */
    constructor(rgb: Int) : this(((rgb shr 16) and 0xff) / 255f, ((rgb shr 8) and 0xff) / 255f, (rgb and 0xff) / 255f)

    fun multiply(c: Color) = Color(r * c.r, g * c.g, b * c.b)

    fun scale(k: Float) = Color(r * k, g * k, b * k)

    fun add(c: Color) = Color(r + c.r, g + c.g, b + c.b)
}
