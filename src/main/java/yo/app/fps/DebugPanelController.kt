/*
 * Builds the label in attach, only in debug builds, and refreshes it from the landscape host's
 * switch signal until detach. Outside debug builds, or before attach, label stays null, so update
 * and detach return at once.
 */
package yo.app.fps

import rs.lib.mp.Config
import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.app.AppContext

/**
 * In debug builds, a line at the screen's top left naming the landscape shown, kept current across
 * landscape switches.
 */
class DebugPanelController(private val app: AppContext) {
    private var label: TextField? = null

    private val onSwitch = EventListener<Event> { update() }

    fun attach() {
        if (!Config.isDebug) return
        val screen = app.getGlController().screen
        val field = TextField(screen.getWaitScreen().getMediumFontStyle())
        field.alpha = 0.7f
        // The label sits one font size in from the top left corner on each axis, for example 24 px
        // for a 24 px font.
        field.x = field.fontStyle.size.toFloat()
        field.y = field.fontStyle.size.toFloat()
        label = field
        screen.addChild(field)
        app.getEngine().getLandscapeStageController().getLandscapeHost().onLandscapeSwitch.add(onSwitch)
        update()
    }

    fun getText(): String? = label?.text

    private fun update() {
        val field = label ?: return
        val landscape = app.getEngine().getLandscapeStageController().getLandscapeHost().getLandscape()
        // A landscape with no info shows as sky.
        field.setText("landscape: " + (landscape.info?.id ?: "sky"))
    }

    fun detach() {
        val field = label ?: return
        app.getEngine().getLandscapeStageController().getLandscapeHost().onLandscapeSwitch.remove(onSwitch)
        field.parent?.removeChild(field)
        field.dispose()
        label = null
    }
}
