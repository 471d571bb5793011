/*
 * A women's umbrella palette of seven packed 0xRRGGBB ints, kept apart from ManColor.UMBRELLA.
 */
package yo.lib.gl.town.man

/** Colour palettes (0xRRGGBB) of women's things. */
object WomanColor {
    @JvmField val UMBRELLA = intArrayOf(0x920a10, 0xe4d361, 0x7aa4be, 0xd38a56, 0x4f874c, 0x601520, 0xeeeeee)
}
