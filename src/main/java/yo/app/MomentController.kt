/*
 * Builds one location and one moment, both named "main", when the object is constructed. The
 * location gets the selected id before the moment is enabled. dispose frees the moment before the
 * location it reads.
 */
package yo.app

import shared.lib.app.model.location.LocationModelHolder
import yo.lib.mp.model.location.Location
import yo.lib.mp.model.location.moment.MomentModel

/** The moment shown on the main screen: the weather now at the selected location. */
class MomentController {
    private val location = Location(LocationModelHolder.get(), "main")
    val momentModel = MomentModel(location, "main")

    init {
        location.select(LocationModelHolder.get().getSelectedId(), null)
        momentModel.setEnabled(true)
    }

    fun dispose() {
        momentModel.dispose()
        location.dispose()
    }
}
