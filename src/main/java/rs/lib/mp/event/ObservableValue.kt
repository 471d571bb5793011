/*
 * Holds one value and uses its own dispatcher to announce changes made through setValue or set.
 */
package rs.lib.mp.event

/**
 * A value that tells its listeners when it changes: setting a value different from the
 * current one (by `equals`), or the current state object again, dispatches the new value.
 */
open class ObservableValue<T>(private val initialValue: T) : EventDispatcher<T>() {

    private var current: T = initialValue

    fun getValue(): T = current

    /**
     * A state object changed in place and set again counts as a change too (it is the same
     * instance, so equals can't tell).
     */
    fun setValue(v: T) {
        // Skips only an equal but different instance. Setting 2 after 1 dispatches, and an equal
        // copy of the current list does not. Setting the same list again does dispatch, and so
        // does null after null.
        if (current == v && current !== v) return
        current = v
        dispatch(v)
    }

    fun get(): T = current

    fun set(v: T) {
        setValue(v)
    }

    /** Calls [listener] with the next value only. */
    fun observeOnce(listener: (T) -> Unit) = once(listener)

    /** Drops the listeners and goes back to the first value without telling anyone. */
    fun reset() {
        removeAll()
        current = initialValue
    }
}
