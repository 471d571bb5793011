/*
 * Reads whole streams as bytes or UTF-8 text and writes UTF-8 text. The one-argument reads close
 * the stream through use, even on failure, while writeText() flushes but leaves the stream open.
 */
package rs.lib.mp.io

import java.io.InputStream
import java.io.OutputStream

/** Whole-stream reads and writes. */
object StreamUtil {
    /** Reads [input] to its end and closes it. */
    @JvmStatic
    fun readBytes(input: InputStream): ByteArray = input.use { it.readBytes() }

    /** All the stream's bytes; [close] closes the stream after. */
    @JvmStatic
    fun readBytes(input: InputStream, close: Boolean): ByteArray = if (close) readBytes(input) else input.readBytes()

    @JvmStatic
    fun readText(input: InputStream): String = String(readBytes(input), Charsets.UTF_8)

    @JvmStatic
    fun writeText(output: OutputStream, text: String) {
        output.write(text.toByteArray(Charsets.UTF_8))
        output.flush()
    }
}
