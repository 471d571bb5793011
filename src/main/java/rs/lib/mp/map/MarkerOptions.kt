/*
 * The private primary constructor allows only two forms: a bitmap with drawableId 0, or a drawable
 * id with a null bitmap. The form chosen matches addMarkerFromBitmap or addMarkerFromResource.
 */
package rs.lib.mp.map

import android.graphics.Bitmap
import rs.lib.mp.geo.LatLng

/** What a new marker looks like (a bitmap or a drawable resource), where it is, its opacity. */
class MarkerOptions private constructor(val bitmap: Bitmap?, val drawableId: Int, val position: LatLng, val alpha: Float) {
    constructor(bitmap: Bitmap, position: LatLng, alpha: Float) : this(bitmap, 0, position, alpha)

    constructor(drawableId: Int, position: LatLng, alpha: Float) : this(null, drawableId, position, alpha)
}
