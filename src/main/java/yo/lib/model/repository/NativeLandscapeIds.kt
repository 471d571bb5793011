package yo.lib.model.repository

import yo.lib.gl.stage.landscape.SkyLandscape

/** The landscapes bundled with the app, in the order the organizer lists them. */
object NativeLandscapeIds {
    @JvmField
    val IDS: Array<String> = arrayOf(SkyLandscape.ID, "com.yowindow.ocean", "com.yowindow.station")
}
