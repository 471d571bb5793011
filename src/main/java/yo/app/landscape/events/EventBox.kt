/*
 * Relays every host event of the landscape now in the host to onEvent. The constructor subscribes
 * to landscape switches and attaches to the current landscape. On each switch, follow moves the
 * one listener from the old landscape to the new one. dispose detaches both listeners.
 */
package yo.app.landscape.events

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import rs.lib.mp.event.Signal
import yo.app.AppContext
import yo.lib.gl.stage.landscape.Landscape

/**
 * Passes on the host events of the landscape shown (such as "open the alarm clock") through
 * [onEvent], following landscape switches.
 */
class EventBox(private val app: AppContext) {
    @JvmField
    val onEvent = Signal<Event>()
    /**
     * The landscape that onHostEvent is attached to now, so that follow and dispose can detach
     * from it later.
     */
    private var landscape: Landscape? = null

    private val onHostEvent = EventListener<Event> { onEvent.dispatch(it) }
    private val onSwitch = EventListener<Event> { follow() }

    init {
        host().onLandscapeSwitch.add(onSwitch)
        follow()
    }

    private fun host() = app.getEngine().getLandscapeStageController().getLandscapeHost()

    private fun follow() {
        // Detaching from the old landscape first means events of a landscape no longer shown stop
        // reaching onEvent.
        landscape?.onHostEvent?.remove(onHostEvent)
        val current = host().getLandscape()
        current.onHostEvent.add(onHostEvent)
        landscape = current
    }

    fun dispose() {
        host().onLandscapeSwitch.remove(onSwitch)
        landscape?.onHostEvent?.remove(onHostEvent)
        landscape = null
    }
}
