/*
 * Holds a helper that closes a stream during cleanup, swallowing only IOException, so any other
 * exception still propagates.
 */
package yo.lib.utils

import java.io.Closeable
import java.io.IOException

object IoUtils {
    /** Closes the stream if there is one, ignoring a failure to close. */
    @JvmStatic
    fun closeSilently(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (e: IOException) {
            // nothing to do: the stream is abandoned anyway
        }
    }
}
