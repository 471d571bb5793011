/*
 * Converts packed 0xRRGGBB colours to hue, saturation and lightness, all three in 0..1, and back;
 * bits above the low 24 are ignored. fromRgb writes into the caller's HslColor and returns it, and
 * toRgb builds each channel through hueToChannel, which turns one hue offset into one channel
 * value.
 */
package rs.lib.mp.color

/** Converts rgb colours (0xRRGGBB) to hue, saturation, lightness (each 0..1) and back. */
object HslColorConverter {
    @JvmStatic
    fun fromRgb(color: Int, out: HslColor): HslColor {
        val r = ((color shr 16) and 255) / 255f
        val g = ((color shr 8) and 255) / 255f
        val b = (color and 255) / 255f
        val max = maxOf(r, g, b)
        val min = minOf(r, g, b)
        val l = (max + min) / 2
        var h = 0f
        var s = 0f
        if (max != min) {
            val d = max - min
            s = if (l > 0.5f) d / (2 - max - min) else d / (max + min)
            h = when (max) {
                // The strongest channel picks the sector, and the first match wins on ties; for
                // 0x00FF00, g leads with d = 1, giving (0 - 0) / 1 + 2 = 2, then 2 / 6 = 1/3.
                r -> (g - b) / d + (if (g < b) 6 else 0)
                g -> (b - r) / d + 2
                else -> (r - g) / d + 4
            } / 6
        }
        out.hue = h
        out.saturation = s
        out.lightness = l
        return out
    }

    @JvmStatic
    fun toRgb(hsl: HslColor): Int {
        val l = hsl.lightness.coerceIn(0f, 1f)
        val s = hsl.saturation.coerceIn(0f, 1f)
        val h = hsl.hue
        // Zero saturation is grey: one rounded lightness value fills all three channels.
        if (s == 0f) {
            val v = Math.round(l * 255)
            return (v shl 16) or (v shl 8) or v
        }
        // For lightness 0.5 and saturation 1, q = 1 and p = 0, so hue 0 gives red 255 (t = 1/3),
        // green 0 (t = 0) and blue 0 (t = -1/3 wrapped to 2/3).
        val q = if (l < 0.5f) l * (1 + s) else l + s - l * s
        val p = 2 * l - q
        val r = Math.round(hueToChannel(p, q, h + 1f / 3) * 255)
        val g = Math.round(hueToChannel(p, q, h) * 255)
        val b = Math.round(hueToChannel(p, q, h - 1f / 3) * 255)
        return (r shl 16) or (g shl 8) or b
    }

    private fun hueToChannel(p: Float, q: Float, t0: Float): Float {
        var t = t0
        if (t < 0) t += 1
        if (t > 1) t -= 1
        return when {
            t < 1f / 6 -> p + (q - p) * 6 * t
            t < 1f / 2 -> q
            t < 2f / 3 -> p + (q - p) * (2f / 3 - t) * 6
            else -> p
        }
    }
}
