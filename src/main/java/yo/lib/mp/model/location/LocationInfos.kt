/*
 * A process-wide registry of LocationInfo objects keyed by bare id, so a normalized id and a bare
 * id find the same entry. It subscribes to each registered info's onChange. While listening is on,
 * each change's LocationCache is merged into a pending Delta on the main thread, and one posted
 * task later dispatches the whole Delta. Changes that arrive while listening is off are dropped,
 * not queued.
 */
package yo.lib.mp.model.location

import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventDispatcher
import rs.lib.mp.event.EventListener
import rs.lib.mp.thread.ThreadController

/**
 * The process-wide collection of location infos, keyed by the bare location id. While
 * listening, the infos' flushed changes are gathered into one [Delta] and dispatched on the
 * main thread through [getOnChange].
 */
object LocationInfos {
    private val infos = LinkedHashMap<String, LocationInfo>()
    private val onChange = EventDispatcher<Event>()
    private var isListening = false
    private var delta: Delta? = null

    class Delta {
        /**
         * Keyed by location id, so a second change of the same location within one batch replaces
         * the first cache object.
         */
        private val changes = LinkedHashMap<String, LocationCache>()

        fun getChanges(): Iterable<LocationCache> = changes.values

        internal fun put(cache: LocationCache) {
            changes[cache.getLocationId()] = cache
        }

        override fun toString(): String = changes.values.joinToString("\n")
    }

    private val infoListener = EventListener<Event> { event ->
        val cache = (event as DeltaEvent).delta as LocationCache
        onInfoChange(cache)
    }

    fun getOnChange(): EventDispatcher<Event> = onChange

    @Synchronized
    fun getAll(): Map<String, LocationInfo> = LinkedHashMap(infos)

    @Synchronized
    @JvmStatic
    fun get(id: String): LocationInfo? = infos[LocationIds.denormalizeId(id)]

    /** The info of [id]; null for no id or an unknown one. */
    @JvmStatic
    fun getInfo(id: String?): LocationInfo? = if (id == null) null else get(id)
    @JvmStatic
    fun findOrNull(id: String): LocationInfo? = get(id)

    @Synchronized
    fun put(info: LocationInfo) {
        val key = LocationIds.denormalizeId(info.serverId)
        // Replacing an info under the same key detaches the listener from the old object, so the
        // old object no longer feeds deltas.
        infos.put(key, info)?.onChange?.remove(infoListener)
        info.onChange.add(infoListener)
    }

    @Synchronized
    fun remove(info: LocationInfo) {
        val key = LocationIds.denormalizeId(info.serverId)
        // Removes the entry only when the registered object is this very one, so a stale info
        // cannot evict its replacement.
        if (infos[key] === info) {
            infos.remove(key)
            info.onChange.remove(infoListener)
        }
    }

    fun setListening(value: Boolean) {
        isListening = value
    }

    private fun onInfoChange(cache: LocationCache) {
        if (!isListening) return
        ThreadController.main().runOrPost {
            var d = delta
            if (d == null) {
                d = Delta()
                delta = d
                // the changes of one main-thread turn go out as one delta
                ThreadController.main().post { dispatchDelta() }
            }
            d.put(cache)
        }
    }

    private fun dispatchDelta() {
        val d = delta ?: return
        // Cleared before dispatch, so a change raised by a listener starts a new batch.
        delta = null
        onChange.dispatch(DeltaEvent("change", d))
    }
}
