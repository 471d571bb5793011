/*
 * Turns a Picasso request into a blocking load that logs any failure and returns null instead of
 * throwing.
 */
package yo.host.image

import android.graphics.Bitmap
import com.squareup.picasso.RequestCreator
import rs.lib.mp.Log2

/** Loads the request's bitmap on the calling (worker) thread; null when it can't be had. */
fun RequestCreator.fetchBitmap(): Bitmap? {
    return try {
        get()
    } catch (e: Exception) {
        Log2.warn("fetchBitmap: " + e.message)
        null
    }
}
