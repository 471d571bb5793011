/*
 * Shared palettes of packed 0xRRGGBB ints for grown-ups' clothes, hair and accessories, one array
 * per item.
 */
package yo.lib.gl.town.man

/** Colour palettes (0xRRGGBB) of grown-ups' clothes and hair. */
object ManColor {
    @JvmField val COAT = intArrayOf(0x505050, 0x303030, 0x705943, 0x364935, 0x283459, 0x8e7a57, 0x6d6d6d, 0x4a3b2c)
    @JvmField val BOW_TIE = intArrayOf(0x920a10, 0x202020, 0x2f3e70, 0x4f874c)
    @JvmField val SCARF = intArrayOf(0x920a10, 0xd5bc91, 0x2f3e70, 0x505050, 0xe4d361, 0x4f874c)
    @JvmField val PANTS = intArrayOf(0x303030, 0x283459, 0x505050, 0x705943, 0x3b5188)
    @JvmField val SNEAKERS = intArrayOf(0xeeeeee, 0x3b5188, 0x920a10, 0x505050, 0x4f874c)
    @JvmField val BUSINESS_SHOES = intArrayOf(0x202020, 0x3a2a1a, 0x57390e)
    /**
     * BUBBA_TSHIRT and BUBBA_STRIPES each hold two entries, so an index into either must be 0 or
     * 1.
     */
    @JvmField val BUBBA_TSHIRT = intArrayOf(0xeeeeee, 0xd0d0d0)
    @JvmField val BUBBA_STRIPES = intArrayOf(0x2f3e70, 0x283459)
    @JvmField val BUSINESS_HAT = intArrayOf(0x202020, 0x505050, 0x705943)
    @JvmField val HAIR = intArrayOf(0x202020, 0x3a2a1a, 0x705943, 0xc4a56f, 0x8e7a57, 0xaaaaaa)
    @JvmField val BASEBALL_CAP = intArrayOf(0x920a10, 0x2f3e70, 0xeeeeee, 0x4f874c, 0x202020)
    @JvmField val MILITARY = intArrayOf(0x4f5a36, 0x5c5f3a, 0x3f4a2c)
    @JvmField val USHANKA = intArrayOf(0x505050, 0x705943, 0x303030, 0x8e7a57)
    @JvmField val SOCKS = intArrayOf(0xeeeeee, 0x202020, 0x920a10, 0x3b5188)
    @JvmField val SUMMER_COSTUME = intArrayOf(0xeeeeee, 0xd5bc91, 0xc4a56f)
    @JvmField val UMBRELLA = intArrayOf(0x202020, 0x283459, 0x505050)
}
