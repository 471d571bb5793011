/*
 * Rounds a scale down to a power of two: 7 gives 4, 8 gives 8, and 0 or a negative scale gives 1.
 */
package rs.lib.android.bitmap

/** Sample sizes the bitmap decoder honours exactly: powers of two. */
object SampleSizeUtil {
    /** The largest power of two not above [scale]; 1 for a scale below 2. */
    @JvmStatic
    fun fromScale(scale: Int): Int {
        var size = 1
        while (size * 2 <= scale) size *= 2
        return size
    }
}
