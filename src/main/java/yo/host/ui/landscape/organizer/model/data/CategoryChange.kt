/*
 * Describes one card change in a category list for listeners to apply; the companion builds them,
 * and only removed yields a change with isRemoved set.
 */
package yo.host.ui.landscape.organizer.model.data

import yo.host.ui.landscape.view.LandscapeItem

/** A change of one card in a category list: at [index], updated or [isRemoved]. */
class CategoryChange(@JvmField val index: Int, @JvmField val item: LandscapeItem, @JvmField val isRemoved: Boolean) {
    companion object {
        fun update(index: Int, item: LandscapeItem) = CategoryChange(index, item, false)

        /**
         * A new card and a changed one are told alike, so create gives exactly the change update
         * gives.
         */
        fun create(index: Int, item: LandscapeItem) = update(index, item)

        fun removed(index: Int, item: LandscapeItem) = CategoryChange(index, item, true)
    }
}
