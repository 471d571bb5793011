/*
 * Holds a fixed id and position, plus a visibility flag that starts true and that only setVisible
 * changes.
 */
package rs.lib.mp.map

import rs.lib.mp.geo.LatLng

/** A marker on a map. */
class Marker(private val id: String, val position: LatLng) {
    var isVisible = true
        private set

    fun getId(): String = id

    fun setVisible(visible: Boolean) {
        isVisible = visible
    }
}
