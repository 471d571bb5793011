package yo.lib.model

import app.lib.core.landscape.id.LandscapeIds
import rs.lib.mp.Platform
import yo.lib.gl.stage.landscape.LandscapeInfoCollection
import yo.lib.mp.model.location.LocationInfos
import yo.lib.mp.model.location.LocationMetadata

object LocationLandscapeUtil {
    @JvmStatic
    fun findLandscapesToNotifyAbout(locationId: String?): Array<String> {
        val lpx = Platform.get()
        lpx.ensureInitialized()
        // The platform is initialized before this check, even when the id is null.
        if (locationId == null) return arrayOf()
        val landscapes: Array<LocationMetadata.LandscapeEntry>? = LocationInfos.get(locationId).metadata.landscapes
        if (landscapes == null || landscapes.isEmpty()) return arrayOf()
        val result = ArrayList<String>()
        for (entry in landscapes) {
            // Fails if a metadata entry carries no id.
            val landscapeId = checkNotNull(entry.id)
            val landscapeInfoId = LandscapeIds.toInfoId(landscapeId)
            val info = LandscapeInfoCollection.get(landscapeInfoId) ?: continue
            if (info.isNotified) continue
            result.add(landscapeId)
        }
        return result.toTypedArray()
    }

    @JvmStatic
    fun markAllLandscapesNotified(locationId: String?) {
        val lpx = Platform.get()
        lpx.ensureInitialized()
        if (locationId == null) return
        val landscapes: Array<LocationMetadata.LandscapeEntry>? = LocationInfos.get(locationId).metadata.landscapes
        if (landscapes == null || landscapes.isEmpty()) return
        for (entry in landscapes) {
            val landscapeId = checkNotNull(entry.id)
            val landscapeInfoId = LandscapeIds.toInfoId(landscapeId)
            val info = LandscapeInfoCollection.get(landscapeInfoId) ?: continue
            if (info.isNotified) continue
            info.isNotified = true
            info.apply()
        }
        // The collection is applied once after the loop, even if nothing changed.
        LandscapeInfoCollection.apply()
    }
}
