/*
 * Holds one dispatcher; dispatchLocaleChange sends a fresh "localeChange" event to its listeners
 * on each call.
 */
package rs.lib.mp.locale

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** Tells the app's texts to refresh after the locale changed. */
object LocaleEvents {

    /**
     * JvmField makes it a plain static field for Java callers.
     */
    @JvmField
    val onLocaleChange = EventDispatcher<Event>()

    @JvmStatic
    fun dispatchLocaleChange() {
        onLocaleChange.dispatch(Event("localeChange"))
    }
}
