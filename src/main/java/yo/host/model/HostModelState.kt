package yo.host.model

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher

/**
 * The licence state of the app: which edition it runs as. Listeners of [onChange] hear of
 * every change.
 */
class HostModelState {
    @JvmField
    val onChange = EventDispatcher<Event>()

    var edition = HostModel.AppEdition.UNLIMITED
        private set

    fun applyEdition(value: HostModel.AppEdition) {
        if (edition == value) return
        edition = value
        onChange.dispatch(Event("change"))
    }

    fun isPremiumEdition(): Boolean = edition == HostModel.AppEdition.UNLIMITED
}
