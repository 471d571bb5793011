/*
 * Holds the state of one photo-to-landscape edit. copy gives a snapshot that can be kept in backup
 * and restored later.
 */
package yo.skyeraser.core

import android.graphics.Bitmap
import yo.lib.gl.stage.landscape.LandscapeInfo

/**
 * The photo being made into a landscape: its [bitmap], decoded at 1/[scale] of the photo's
 * size, the sky [mask] cut so far (opaque where the sky is, or null), and the landscape it
 * becomes. [backup] is the state to go back to when the user leaves a step without keeping it.
 */
class PhotoData(
    val bitmap: Bitmap,
    val scale: Int,
    var landscapeInfo: LandscapeInfo
) {
    var mask: Bitmap? = null

    var backup: PhotoData? = null

    fun clearMask() {
        mask = null
    }

    /** A copy of the landscape and the mask as they are now; the photo itself is shared. */
    fun copy(): PhotoData {
        val result = PhotoData(bitmap, scale, landscapeInfo.copy())
        // The mask is duplicated as a mutable bitmap, using ARGB_8888 when its config is unknown,
        // so later edits to either mask leave the other unchanged.
        result.mask = mask?.let { it.copy(it.config ?: Bitmap.Config.ARGB_8888, true) }
        return result
    }
}
