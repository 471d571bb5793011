/*
 * A read-only view over LocationInfos that wraps an info's server metadata in an Entry; get()
 * throws IllegalStateException where getOrNull() gives null.
 */
package yo.lib.mp.model.location

/**
 * The server's info of the known locations (their [LocationMetadata]), by location id.
 */
object LocationInfoCache {
    class Entry(val info: LocationMetadata)

    @JvmStatic
    fun getOrNull(locationId: String): Entry? = LocationInfos.get(locationId)?.let { Entry(it.serverInfo) }

    @JvmStatic
    fun get(locationId: String): Entry = getOrNull(locationId) ?: throw IllegalStateException("location info missing, id=$locationId")
}
