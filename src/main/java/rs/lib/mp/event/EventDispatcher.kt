/*
 * Keeps an ordered list of listener entries and calls them in insertion order on dispatch. Each
 * listener is wrapped in an Entry whose key is the listener object itself, and that key is used
 * for duplicate checks, removal and has. The alias methods all lead to add, once, remove,
 * removeAll or dispatch. Removal marks the entry as removed as well as dropping it from the list,
 * which lets a dispatch already walking a snapshot skip it.
 */
package rs.lib.mp.event

/**
 * Dispatches values to listeners. A listener is either an [EventListener] or a Kotlin
 * function; removal matches by `equals`, so a new bound reference to the same function
 * removes the one added before. Listeners added during a dispatch get the next one;
 * listeners removed during a dispatch are not called any more. A listener of a supertype of T
 * (an EventListener<Event> on a dispatcher of TaskEvent) is accepted.
 */
open class EventDispatcher<T> {

    private val listeners = ArrayList<Entry<T>>()

    /**
     * call wraps the listener with an unchecked cast to T, which is how listeners of a supertype
     * of T fit in one list.
     */
    private class Entry<T>(val key: Any, val once: Boolean, val call: (T?) -> Unit) {
        var removed = false
    }

    fun add(listener: EventListener<in T>) = addEntry(listener, false) { listener.onEvent(it as T) }

    fun add(listener: (T) -> Unit) = addEntry(listener, false) { listener(it as T) }

    /** Adds a listener that is removed after its first call. */
    fun once(listener: EventListener<in T>) = addEntry(listener, true) { listener.onEvent(it as T) }

    fun once(listener: (T) -> Unit) = addEntry(listener, true) { listener(it as T) }

    fun addOnce(listener: EventListener<in T>) = once(listener)

    fun addOnce(listener: (T) -> Unit) = once(listener)

    /** The same as [add]. */
    fun listen(listener: EventListener<in T>) = add(listener)

    fun subscribe(listener: EventListener<in T>) = add(listener)

    fun subscribe(listener: (T) -> Unit) = add(listener)

    fun unsubscribe(listener: Any) = remove(listener)

    fun addListener(listener: EventListener<in T>) = add(listener)

    fun addListener(listener: (T) -> Unit) = add(listener)

    fun observe(listener: (T) -> Unit) = add(listener)

    fun addEventListener(listener: EventListener<in T>) = add(listener)

    fun addEventListener(listener: (T) -> Unit) = add(listener)

    fun removeListener(listener: Any?) = remove(listener)

    fun removeEventListener(listener: Any?) = remove(listener)

    private fun addEntry(key: Any, once: Boolean, call: (T?) -> Unit) {
        // A key already present is ignored, whatever its once flag. Adding the same listener twice
        // still calls it once per dispatch, and once after add leaves it a permanent listener.
        if (listeners.any { it.key == key }) {
            return
        }
        listeners.add(Entry(key, once, call))
    }

    fun remove(listener: EventListener<in T>) = removeKey(listener)

    fun remove(listener: (T) -> Unit) = removeKey(listener)

    /** Java callers pass listeners of either kind. */
    fun remove(listener: Any?) {
        if (listener != null) removeKey(listener)
    }

    private fun removeKey(key: Any) {
        val i = listeners.indexOfFirst { it.key == key }
        if (i != -1) {
            // Only the first match is removed, and there can be only one, because addEntry refuses
            // duplicates.
            listeners.removeAt(i).removed = true
        }
    }

    fun removeAll() {
        for (e in listeners) e.removed = true
        listeners.clear()
    }

    fun removeAllListeners() = removeAll()

    /** Drops every listener. */
    fun dispose() = removeAll()

    fun clear() = removeAll()

    fun has(listener: Any?): Boolean = listener != null && listeners.any { it.key == listener }

    fun hasListener(listener: Any?): Boolean = has(listener)

    fun hasListeners(): Boolean = listeners.isNotEmpty()

    fun fire(value: T?) = dispatch(value)

    fun dispatchEvent(value: T?) = dispatch(value)

    @JvmOverloads
    fun dispatch(value: T? = null) {
        if (listeners.isEmpty()) return
        // Iterating over a copy lets listeners add or remove listeners during the dispatch without
        // disturbing the loop.
        val snapshot = listeners.toTypedArray()
        for (e in snapshot) {
            if (e.removed) continue
            if (e.once) {
                // A one-shot entry is removed before it is called. A dispatch started from inside
                // it, or an exception it throws, therefore can't make it run twice.
                removeKey(e.key)
            }
            e.call(value)
        }
    }
}
