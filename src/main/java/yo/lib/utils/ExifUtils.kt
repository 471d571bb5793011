/*
 * Turns an image's EXIF orientation tag into the angle by which the image should be rotated.
 */
package yo.lib.utils

import android.media.ExifInterface
import java.io.IOException
import java.io.InputStream

object ExifUtils {
    /**
     * The clockwise rotation in degrees (0, 90, 180 or 270) that the image's EXIF orientation
     * asks for; 0 when the stream has no readable EXIF data. The stream is read from its position.
     */
    @JvmStatic
    fun getRotation(stream: InputStream): Int {
        // Only IOException is caught here; when the tag is absent, the ORIENTATION_NORMAL default
        // is used instead.
        val orientation = try {
            ExifInterface(stream).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        } catch (e: IOException) {
            ExifInterface.ORIENTATION_NORMAL
        }
        return when (orientation) {
            // Mirrored orientations map to the rotation they contain and drop their flip:
            // transpose counts as 90, flip-vertical as 180 and transverse as 270, while
            // flip-horizontal falls through to 0.
            ExifInterface.ORIENTATION_ROTATE_90, ExifInterface.ORIENTATION_TRANSPOSE -> 90
            ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_FLIP_VERTICAL -> 180
            ExifInterface.ORIENTATION_ROTATE_270, ExifInterface.ORIENTATION_TRANSVERSE -> 270
            else -> 0
        }
    }
}
