/*
 * Holds an egg's colours and its picked flag. Setting isPicked to a new value dispatches one
 * change event on onChange, and setting the same value again does nothing.
 */
package yo.lib.gl.effects.eggHunt

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/** One egg of an easter-egg hunt: its look, and whether it has been found. */
class EasterEgg(
    @JvmField val color: Int,
    @JvmField val hasSpots: Boolean = false,
    @JvmField val spotsColor: Int = 0xffffff
) {
    @JvmField
    val onChange = EventDispatcher<Event>()

    var isPicked = false
        set(value) {
            if (field == value) return
            field = value
            onChange.dispatch(Event("change"))
        }
}
