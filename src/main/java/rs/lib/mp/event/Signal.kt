package rs.lib.mp.event

/** The same dispatcher under the name that some models and controllers use. */
open class Signal<T> : EventDispatcher<T>()
