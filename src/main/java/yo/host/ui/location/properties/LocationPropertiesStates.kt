/*
 * Plain holders for what the location properties screen shows. They cover the home section, the
 * menu, and the season override row, plus the result handed back to the caller. Every field starts
 * off, zero or empty until filled in.
 */
package yo.host.ui.location.properties

/** The home section of the location properties screen. */
class HomeSectionState {
    var isVisible = false
    var iconResId = 0
    var isUsingCurrentLocation = false
    var name: String? = null

    override fun toString(): String = "visible=$isVisible, usingCurrentLocation=$isUsingCurrentLocation, name=$name"

    companion object {
        /**
         * A fresh default state, with isVisible already false.
         */
        fun makeInvisibleState(): HomeSectionState = HomeSectionState()
    }
}

/** Which menu actions the screen offers. */
class LocationPropertiesMenuState {
    var rename = false
    var setAsHome = false
}

/** The season override row: shown, the season's name, and whether the override is on. */
class LandscapeSeasonState {
    var isVisible = false
    var seasonName = ""
    var isEnabled = false
}

/** What the screen changed, for its caller. */
class LocationPropertiesResult {
    var locationId: String? = null
    var homeLocationChanged = false
    var locationRenamed = false

    override fun toString(): String = "locationId=$locationId, homeLocationChanged=$homeLocationChanged, locationRenamed=$locationRenamed"
}
