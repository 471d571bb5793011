package rs.lib.mp.event

/**
 * A value that tells its listeners when it changes: setting a value different from the
 * current one (by `equals`) dispatches the new value.
 */
open class ObservableValue<T>(private val initialValue: T) : EventDispatcher<T>() {

    private var current: T = initialValue

    var value: T
        get() = current
        set(v) {
            if (current == v) return
            current = v
            dispatch(v)
        }

    fun get(): T = current

    fun set(v: T) {
        value = v
    }

    /** Calls [listener] with the next value only. */
    fun observeOnce(listener: (T) -> Unit) = once(listener)

    /** Drops the listeners and goes back to the first value without telling anyone. */
    fun reset() {
        removeAll()
        current = initialValue
    }
}
