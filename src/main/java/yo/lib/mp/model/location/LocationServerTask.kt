/*
 * Wraps a JSON download from the location server. When the reply arrives, doJsonComplete looks for
 * a "location" object and reads it through LocationMetadata. It then either keeps a LocationInfo
 * or finishes the task with a locationNotFound error. IpLocationTask only builds the URL, and
 * IpLocation only carries an id that was remembered earlier.
 */
package yo.lib.mp.model.location

import kotlinx.serialization.json.JsonObject
import rs.lib.mp.RsError
import rs.lib.mp.json.JsonDownloadTask

/**
 * Asks the location server for one location (by the device's point or by the caller's IP
 * address) and reads the answer `{"location": {...}}` into a [LocationInfo].
 */
open class LocationServerTask(url: String) : JsonDownloadTask(url) {
    private var locationInfo: LocationInfo? = null

    fun getLocationInfo(): LocationInfo? = locationInfo

    override fun doJsonComplete() {
        val node = (json as? JsonObject)?.get("location") as? JsonObject
        val metadata = LocationMetadata()
        // A reply that is not an object, has no "location" key, or whose node readJson rejects
        // ends here, and locationInfo stays null.
        if (node == null || !metadata.readJson(node)) {
            errorFinish(RsError("locationNotFound", "Location not found", "reply without a location, url=" + getUrl()))
            return
        }
        locationInfo = LocationInfo(metadata)
    }
}

/** The location of the device's IP address. */
class IpLocationTask(baseUrl: String) : LocationServerTask("$baseUrl/location?ip")

/** The location of the last IP detection, as remembered by the location model. */
class IpLocation(private val locationId: String) {
    fun getLocationId(): String? = locationId
}
