/*
 * Encodes only. With these flags the output contains no '+', '/', '=' or line breaks, so it fits
 * in a single url segment.
 */
package yo.lib.gl.stage.landscape

import android.util.Base64

/** A landscape id as one url path segment: url-safe Base64 of its UTF-8 bytes, without padding. */
object LandscapeIdCodec {
    @JvmStatic
    fun encode(id: String): String =
        Base64.encodeToString(id.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
