/*
 * Keeps the newest 100 log lines in a queue and drops the oldest when it overflows. Both add and
 * text lock the queue, so threads may write and read at the same time.
 */
package rs.lib.mp

/** The last lines written by [Log2], for attaching to error reports. */
object LogBuffer {

    private const val MAX_LINES = 100

    private val lines = ArrayDeque<String>()

    @JvmStatic
    fun add(line: String) {
        synchronized(lines) {
            lines.addLast(line)
            while (lines.size > MAX_LINES) lines.removeFirst()
        }
    }

    @JvmStatic
    val text: String
        get() = synchronized(lines) { lines.joinToString("\n") }
}
