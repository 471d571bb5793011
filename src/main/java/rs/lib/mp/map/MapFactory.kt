/*
 * A lambda can stand in; each call yields the controller for the given activity.
 */
package rs.lib.mp.map

import android.app.Activity

/** Makes the map controller of a screen; the host holds the one the platform has. */
fun interface MapFactory {
    fun createController(activity: Activity): MapController
}
