/*
 * Accumulates one location's pending changes. requestLandscape marks the location changed and
 * returns that landscape's delta, creating it only on the first request. Repeated requests share
 * one object, and landscapes keep their first-request order.
 */
package yo.lib.mp.model.location

/**
 * The pending changes of one location between two flushes: whether it changed, and the
 * landscapes that became new or need a reload there.
 */
class LocationCache(private val locationId: String) {
    var isChanged = false
    private val landscapes = LinkedHashMap<String, LandscapeDelta>()

    fun getLocationId(): String = locationId

    fun setDirty(value: Boolean) {
        isChanged = value
    }

    fun getLandscapes(): Iterable<LandscapeDelta> = landscapes.values

    fun requestLandscape(landscapeId: String): LandscapeDelta {
        isChanged = true
        return landscapes.getOrPut(landscapeId) { LandscapeDelta(landscapeId) }
    }

    override fun toString(): String {
        return "LocationCache(locationId=$locationId, changed=$isChanged, landscapes=${landscapes.keys})"
    }
}
