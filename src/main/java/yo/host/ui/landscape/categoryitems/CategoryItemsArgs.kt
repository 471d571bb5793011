/*
 * Packs a category's arguments: the category parcelable, the location id under "locationName"
 * ("#global" when null), and the forLocation flag under "isGeoLocation".
 */
package yo.host.ui.landscape.categoryitems

import android.os.Bundle
import yo.host.ui.landscape.view.CategoryViewItem

/** The arguments of a category's "all items" screen (read back by [CategoryItemsViewModel]). */
object CategoryItemsArgs {
    @JvmStatic
    fun createBundle(locationId: String?, forLocation: Boolean, category: CategoryViewItem): Bundle {
        val bundle = Bundle()
        bundle.putParcelable("categoryItem", category)
        bundle.putString("locationName", locationId ?: "#global")
        bundle.putBoolean("isGeoLocation", forLocation)
        return bundle
    }
}
