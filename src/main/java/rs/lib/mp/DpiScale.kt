package rs.lib.mp

/** Scale factors of the Android density buckets, by id: 0 ldpi, 1 mdpi ... 5 xxxhdpi. */
object DpiScale {

    private val SCALES = floatArrayOf(0.75f, 1f, 1.5f, 2f, 3f, 4f)

    @JvmStatic
    fun scale(dpiId: Int): Float = SCALES[dpiId.coerceIn(0, SCALES.size - 1)]
}
