/*
 * Points the location model's storage at a "locations" folder inside the app's private files
 * directory.
 */
package yo.host.location

import rs.lib.mp.ContextHolder
import yo.lib.mp.model.location.LocationDelegate
import java.io.File

/**
 * The host side of the location model: its files live in the app's private folder.
 */
class HostLocationDelegate : LocationDelegate {
    override fun getStorageDir(): File = File(ContextHolder.getContext().filesDir, "locations")
}
