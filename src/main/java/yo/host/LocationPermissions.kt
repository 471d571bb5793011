/*
 * Gives the fine and coarse location permissions as a fresh array on each call.
 */
package yo.host

import android.Manifest

/** The permissions the app asks for to follow the device's position. */
object LocationPermissions {
    @JvmStatic
    fun get(): Array<String> = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
}
