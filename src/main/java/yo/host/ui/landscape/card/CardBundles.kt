/*
 * Names the extras of the landscape card and builds its argument bundle. LandscapeCard reads ITEM,
 * COMMENT and BINDING_PROP_ITEM back under these same keys. @JvmOverloads gives Java callers
 * overloads that drop trailing parameters, which then take the defaults false, 0 and null.
 */
package yo.host.ui.landscape.card

import android.os.Bundle
import yo.host.ui.landscape.view.LandscapeItem

/** The arguments of the landscape card screen. */
object CardBundles {
    const val LOCATION_ID = "locationId"
    const val FOR_LOCATION = "forLocation"
    const val ITEM = "item"
    const val OPENED_FROM_SELECTION = "openedFromSelection"
    const val BINDING_PROP_ITEM = "bindingPropItem"
    const val COMMENT = "comment"

    /**
     * [bindingPropItem] is which binding the card offers checked (1 every location, 0 this one);
     * [comment] a text the card opens with.
     */
    @JvmStatic
    @JvmOverloads
    fun createBundle(
        locationId: String?,
        forLocation: Boolean,
        item: LandscapeItem,
        openedFromSelection: Boolean = false,
        bindingPropItem: Int = 0,
        comment: String? = null
    ): Bundle {
        val bundle = Bundle()
        // A null locationId or comment is still put, so the key exists with a null value.
        bundle.putString(LOCATION_ID, locationId)
        bundle.putBoolean(FOR_LOCATION, forLocation)
        // The item must be Parcelable, and the card reads it back with getParcelableExtra.
        bundle.putParcelable(ITEM, item)
        bundle.putBoolean(OPENED_FROM_SELECTION, openedFromSelection)
        bundle.putInt(BINDING_PROP_ITEM, bindingPropItem)
        bundle.putString(COMMENT, comment)
        return bundle
    }
}
