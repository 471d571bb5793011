/*
 * Adds the label to the screen and subscribes to landscape switches when constructed, so the
 * screen must already be on a stage. dispose undoes both.
 */
package yo.app.landscape.copyright

import kotlinx.serialization.json.JsonPrimitive
import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.app.scene.LandscapeScreen

/**
 * The credit line of the landscape shown, at the screen's bottom left: "© author" when the
 * landscape server names an author, hidden otherwise. It follows landscape switches.
 */
class CopyrightBar(private val screen: LandscapeScreen) {
    /**
     * The font size follows the UI scale, rounded: 12 at scale 1.5 gives 18.
     */
    private val label = TextField(rs.lib.mp.display.text.FontStyle("sans-serif", Math.round(12 * screen.stage!!.uiManager.scale)))

    private val onSwitch = EventListener<Event> { update() }

    init {
        label.alpha = 0.6f
        screen.addChild(label)
        screen.landscapeComponents.getLandscapeHost().onLandscapeSwitch.add(onSwitch)
        update()
    }

    fun getText(): String = label.text

    private fun update() {
        val info = screen.landscapeComponents.getLandscapeHost().getLandscape().info
        // Only an "author" that is a JSON primitive counts; anything else, or no info, gives null.
        val author = (info?.serverInfo?.json?.get("author") as? JsonPrimitive)?.content
        label.setText(if (author.isNullOrEmpty()) "" else "© $author")
        label.isVisible = !author.isNullOrEmpty()
        label.x = label.fontStyle.size / 2f
        // The label sits half a font size in from the bottom left corner. It is placed after the
        // text is set, so the height matches that text.
        label.y = screen.height - label.height - label.fontStyle.size / 2f
    }

    fun dispose() {
        screen.landscapeComponents.getLandscapeHost().onLandscapeSwitch.remove(onSwitch)
        label.parent?.removeChild(label)
        label.dispose()
    }
}
