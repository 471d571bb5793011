/*
 * Lets Java code turn a Kotlin function into an EventListener through create.
 */
package rs.lib.mp.event

/** Makes an [EventListener] from a function (for Java callers). */
object EventListeners {

    @JvmStatic
    fun <T> create(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
}
