/*
 * Reports and records which landscapes attached to a location's server info still need a user
 * notification. Both functions walk the same landscape entries, normalize each id to look up its
 * LandscapeInfo, and skip entries that have no info or are already notified. One returns the
 * remaining ids; the other sets their flag and applies the changes.
 */
package yo.lib.model

import shared.lib.app.model.landscape.LocationIdUtil
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationMetadata

object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        if (locationId == null) return arrayOf()
        val landscapes: Array<LocationMetadata.LandscapeEntry>? = LocationInfos.get(locationId)?.serverInfo?.landscapes
        if (landscapes == null || landscapes.isEmpty()) return arrayOf()
        val result = ArrayList<String>()
        for (entry in landscapes) {
            // An entry without an id throws IllegalStateException; the raw id is what gets
            // returned, and the normalized form is used only for the lookup.
            val landscapeId = checkNotNull(entry.id)
            val landscapeInfoId = LocationIdUtil.normalizeId(landscapeId)
            val info = LandscapeInfoCollection.get(landscapeInfoId) ?: continue
            if (info.isNotified) continue
            result.add(landscapeId)
        }
        return result.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        if (locationId == null) return
        val landscapes: Array<LocationMetadata.LandscapeEntry>? = LocationInfos.get(locationId)?.serverInfo?.landscapes
        if (landscapes == null || landscapes.isEmpty()) return
        for (entry in landscapes) {
            val landscapeId = checkNotNull(entry.id)
            val landscapeInfoId = LocationIdUtil.normalizeId(landscapeId)
            val info = LandscapeInfoCollection.get(landscapeInfoId) ?: continue
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
        // Runs after the loop even when no entry was changed.
        LandscapeInfoCollection.apply()
    }
}
