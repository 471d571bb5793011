/*
 * Tracks one client's selection of a location and relays its change events. select() resolves the
 * id through the model, looks up the LocationInfo and moves the info listener to the new info.
 * Info changes are dispatched again on the thread that created this object, through runOrPost.
 * After dispose() the object has dropped its listeners and refuses further selections.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * One client's view of a location of the [LocationModel]: the selected id and its info.
 * [onChange] fires when another location is selected or reset, and when the selected one's
 * info changes, on the thread that made the location.
 */
class Location(val model: LocationModel, val clientName: String) {
    @JvmField
    val onChange = EventDispatcher<Event>()
    private var id: String? = null
    private var info: LocationInfo? = null
    private var disposed = false

    /**
     * Captured at construction; falls back to the main thread when the creating thread has no
     * controller.
     */
    private val owner: ThreadController = ThreadController.current() ?: ThreadController.main()

    private val onInfoChange = EventListener<Event> {
        // The disposed check runs on the owner thread, so an event posted before dispose() is
        // dropped when it runs.
        owner.runOrPost { if (!disposed) onChange.dispatch(Event(Event.CHANGE)) }
    }

    /** The selected location's id, null when none is selected. */
    fun getId(): String? = id

    fun getInfo(): LocationInfo? = info

    /** The location's forecast, as its moment model last read it from the cache. */
    @JvmField
    val weather = yo.lib.mp.model.location.weather.LocationWeather()

    /** A location whose server info (and so its name) is not known yet shows no name. */
    fun isNameHidden(): Boolean = info?.hasServerInfo() == false

    /** Selects the location of that id ("#home" for the home) and then runs the callback. */
    fun select(id: String, callback: Runnable?) {
        check(!disposed) { "Location disposed, client=$clientName" }
        // "#home" becomes the current home id, and any other id becomes its normalized form. The
        // info is null while LocationInfos does not know the id.
        val resolved = model.resolveId(id) ?: id
        setSelection(resolved, LocationInfos.get(resolved))
        callback?.run()
    }

    fun reset() {
        setSelection(null, null)
    }

    private fun setSelection(newId: String?, newInfo: LocationInfo?) {
        // With the same id and the same info object there is nothing to rebind or announce. A new
        // info object for the same id still counts as a change.
        if (id == newId && info === newInfo) return
        info?.onChange?.remove(onInfoChange)
        id = newId
        info = newInfo
        newInfo?.onChange?.add(onInfoChange)
        onChange.dispatch(Event(Event.CHANGE))
    }

    fun dispose() {
        info?.onChange?.remove(onInfoChange)
        info = null
        id = null
        onChange.removeAll()
        disposed = true
    }

    override fun toString(): String = "Location(client=$clientName, id=$id)"
}
