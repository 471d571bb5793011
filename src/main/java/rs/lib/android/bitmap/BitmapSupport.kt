/*
 * Probes once, lazily, by making and recycling a 1 by 1 bitmap; any throwable, errors included,
 * means unsupported.
 */
package rs.lib.android.bitmap

import android.graphics.Bitmap

/**
 * Tells whether Android bitmaps can be made here (false where the graphics classes are absent).
 */
object BitmapSupport {
    private val supported: Boolean by lazy {
        try {
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).recycle()
            true
        } catch (e: Throwable) {
            false
        }
    }

    fun isSupported(): Boolean = supported
}
