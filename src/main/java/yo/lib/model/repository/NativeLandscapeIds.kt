/*
 * Gathers the bundled landscape ids into one array: three taken from their classes' constants and
 * one written as a literal. The array's order is the listing order.
 */
package yo.lib.model.repository

import house.TownLandscape
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory
import yo.lib.gl.stage.landscape.SkyLandscape

/**
 * The landscapes bundled with the app, in the order the organizer lists them. The station, the
 * other premium id, is not bundled: no class, manifest or art of it is in the app.
 */
object NativeLandscapeIds {
    @JvmField
    val IDS: Array<String> = arrayOf(SkyLandscape.ID, "com.yowindow.ocean", LandscapeLoadTaskFactory.SUMMER_ID, TownLandscape.ID)
}
