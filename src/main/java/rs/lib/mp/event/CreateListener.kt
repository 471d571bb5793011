package rs.lib.mp.event

/** An [EventListener] that runs [block]. */
fun <T> createListener(block: (T) -> Unit): EventListener<T> = EventListener { block(it) }
