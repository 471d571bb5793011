/*
 * Fixed palettes of packed RGB ints for children's clothes and hair; an index into one must stay
 * below its length (HAIR 5, COAT 8, PANTS 4).
 */
package yo.lib.gl.town.man

/** Colour palettes (0xRRGGBB) of children's clothes and hair. */
object ChildColor {
    @JvmField val HAIR = intArrayOf(0x202020, 0x3a2a1a, 0x705943, 0xc4a56f, 0xe4d361)
    @JvmField val COAT = intArrayOf(0x920a10, 0x3b5188, 0x4f874c, 0xe4d361, 0xd38a56, 0x7aa4be, 0xeeeeee, 0x601520)
    @JvmField val PANTS = intArrayOf(0x283459, 0x3b5188, 0x505050, 0x705943)
}
