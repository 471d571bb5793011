/*
 * These functions fill or combine eight-float arrays in place and return the array they were
 * given, so calls can chain. The create, new and identity functions all yield the identity.
 * Channels come from 0xRRGGBB ints by shifting and masking each byte, then dividing by 255. The
 * light-transform family builds both halves from a light colour and an ARGB cover. It has several
 * alias names and forms that take a mask for default arguments.
 */
package rs.lib.mp.color

/**
 * Colour transforms: 8 floats [lr, lg, lb, la, cr, cg, cb, ca]. A colour c becomes
 * c * light + cover, channel by channel (the "light" part multiplies, the "cover" part is
 * laid over). The identity is [1, 1, 1, 1, 0, 0, 0, 0].
 */
object ColorUtils {
    const val SIZE = 8

    @JvmStatic
    fun createTransform(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    @JvmStatic
    fun createColorTransform(): FloatArray = createTransform()

    @JvmStatic
    fun newIdentity(): FloatArray = createTransform()

    @JvmStatic
    fun identity(ct: FloatArray): FloatArray {
        ct[0] = 1f; ct[1] = 1f; ct[2] = 1f; ct[3] = 1f
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    /**
     * out = a applied first, then b (for example a child's transform, then its parent's).
     * out may be a or b.
     */
    @JvmStatic
    fun concat(a: FloatArray, b: FloatArray, out: FloatArray): FloatArray {
        // Applying a then b gives (c*al + ac)*bl + bc = c*(al*bl) + (ac*bl + bc). Each channel
        // reads only its own index and index+4, both before writing them, so out may be a or b.
        // Example: a (0.5, 0.1) and b (0.5, 0.2) give (0.25, 0.25).
        for (i in 0 until 4) {
            val light = a[i] * b[i]
            val cover = a[i + 4] * b[i] + b[i + 4]
            out[i] = light
            out[i + 4] = cover
        }
        return out
    }

    /** a becomes a followed by b. */
    @JvmStatic
    fun multiply(a: FloatArray, b: FloatArray): FloatArray = concat(a, b, a)

    /** Makes ct multiply by the rgb colour (0xRRGGBB) and by alpha, with no cover. */
    @JvmStatic
    fun applyTint(ct: FloatArray, color: Int, alpha: Float): FloatArray {
        // Example: 0xFF8000 gives 1, 128/255 ≈ 0.502 and 0.
        ct[0] = ((color shr 16) and 255) / 255f
        ct[1] = ((color shr 8) and 255) / 255f
        ct[2] = (color and 255) / 255f
        ct[3] = alpha
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f; ct[7] = 0f
        return ct
    }

    /** Makes ct paint the rgb colour (0xRRGGBB) flat, keeping alpha. */
    @JvmStatic
    fun fill(ct: FloatArray, color: Int): FloatArray {
        // ct[3] and ct[7] are left alone, so the alpha part is kept.
        ct[0] = 0f; ct[1] = 0f; ct[2] = 0f
        ct[4] = ((color shr 16) and 255) / 255f
        ct[5] = ((color shr 8) and 255) / 255f
        ct[6] = (color and 255) / 255f
        return ct
    }

    /** Makes ct tint by the rgb colour (0xRRGGBB): the colour multiplies, nothing is laid over. */
    @JvmStatic
    fun setColor(ct: FloatArray, color: Int): FloatArray {
        ct[0] = ((color shr 16) and 255) / 255f
        ct[1] = ((color shr 8) and 255) / 255f
        ct[2] = (color and 255) / 255f
        // ct[3] and ct[7] stay as they were.
        ct[4] = 0f; ct[5] = 0f; ct[6] = 0f
        return ct
    }

    /** Blends the rgb colour over by amount (0..1): 0 leaves ct's colours, 1 paints flat. */
    @JvmStatic
    fun tint(ct: FloatArray, color: Int, amount: Float): FloatArray {
        // Example: white with amount 0.25 maps a channel c to 0.75c + 0.25.
        val keep = 1f - amount
        ct[0] = keep; ct[1] = keep; ct[2] = keep
        ct[4] = ((color shr 16) and 255) / 255f * amount
        ct[5] = ((color shr 8) and 255) / 255f * amount
        ct[6] = (color and 255) / 255f * amount
        return ct
    }

    @JvmStatic
    fun setAlpha(ct: FloatArray, alpha: Float): FloatArray {
        ct[3] = alpha
        // Alpha becomes a pure multiplier with no offset.
        ct[7] = 0f
        return ct
    }

    /**
     * Light and cover in one transform: colours are lit by the rgb light, then covered by the
     * argb cover colour (its alpha says how much it covers). alphaShift is added to alpha.
     */
    @JvmStatic
    @JvmOverloads
    fun makeLightTransform(ct: FloatArray, light: Int, cover: Int, alphaShift: Float = 0f): FloatArray {
        // ushr keeps the alpha byte positive when its top bit is set. Example: cover 0x80000000
        // gives coverAlpha 128/255 ≈ 0.502. A white light then halves each channel toward black
        // and adds nothing.
        val coverAlpha = ((cover ushr 24) and 255) / 255f
        val keep = 1f - coverAlpha
        ct[0] = ((light shr 16) and 255) / 255f * keep
        ct[1] = ((light shr 8) and 255) / 255f * keep
        ct[2] = (light and 255) / 255f * keep
        ct[3] = 1f
        ct[4] = ((cover shr 16) and 255) / 255f * coverAlpha
        ct[5] = ((cover shr 8) and 255) / 255f * coverAlpha
        ct[6] = (cover and 255) / 255f * coverAlpha
        // alphaShift goes into the alpha cover slot, so it offsets alpha after the alpha
        // multiplier of 1.
        ct[7] = alphaShift
        return ct
    }

    /** The form Java callers of the default-argument makeLightTransform use (alphaShift 0 when bit 8 is set). */
    @JvmStatic
    fun makeLightTransform(ct: FloatArray, light: Int, cover: Int, alphaShift: Float, mask: Int, marker: Any?): FloatArray =
        makeLightTransform(ct, light, cover, if (mask and 8 != 0) 0f else alphaShift)

    @JvmStatic
    @JvmOverloads
    fun setColorTransform(ct: FloatArray, light: Int, cover: Int, alphaShift: Float = 0f): FloatArray =
        makeLightTransform(ct, light, cover, alphaShift)

    @JvmStatic
    fun setColorTransform(ct: FloatArray, light: Int, cover: Int, alphaShift: Float, mask: Int, marker: Any?): FloatArray =
        makeLightTransform(ct, light, cover, alphaShift, mask, marker)

    @JvmStatic
    fun buildLightTransform(ct: FloatArray, light: Int, cover: Int, alphaShift: Float): FloatArray =
        makeLightTransform(ct, light, cover, alphaShift)

    /**
     * Tints to the rgb [color], covered by the argb [cover] (its alpha says how much), with the
     * alpha multiplied by [alpha].
     */
    @JvmStatic
    fun makeTintTransform(ct: FloatArray, color: Int, cover: Int, alpha: Float): FloatArray {
        // makeLightTransform leaves ct[7] at 0; only the alpha multiplier is replaced.
        makeLightTransform(ct, color, cover, 0f)
        ct[3] = alpha
        return ct
    }

    /** Writes the rgb [color] as 0..1 channels and [alpha] into [v] (r, g, b, a). */
    @JvmStatic
    fun colorToVector4(v: FloatArray, color: Int, alpha: Float): FloatArray {
        // Uses the same byte extraction as the transforms, writing into a 4-vector.
        v[0] = ((color shr 16) and 255) / 255f
        v[1] = ((color shr 8) and 255) / 255f
        v[2] = (color and 255) / 255f
        v[3] = alpha
        return v
    }
}
