/*
 * Creates the label in attach. On every change of the landscape context it repositions the label
 * and shows or hides it, until detach removes the listener and the label.
 */
package yo.app.landscape

import rs.lib.mp.display.text.TextField
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import yo.app.AppContext

/**
 * A small "Parallax" label at the screen's top right while the landscape's parallax (the view
 * following the device's tilt) is on.
 */
class ParallaxPanelController(private val app: AppContext) {
    private var label: TextField? = null

    private val onContextChange = EventListener<DeltaEvent> { update() }

    fun attach() {
        val screen = app.getGlController().screen
        val field = TextField(screen.getWaitScreen().getMediumFontStyle())
        field.setText(rs.lib.mp.locale.Localization.translate("Parallax"))
        field.alpha = 0.7f
        label = field
        screen.addChild(field)
        app.getEngine().getLandscapeStageController().getLandscapeContext().onChange.add(onContextChange)
        update()
    }

    fun isVisible(): Boolean = label?.isVisible == true

    private fun update() {
        val field = label ?: return
        val screen = app.getGlController().screen
        // The label sits one font size in from the top right corner: a 1000 px wide screen, an 80
        // px label and a 16 px font give x = 904.
        field.x = screen.width - field.width - field.fontStyle.size
        field.y = field.fontStyle.size.toFloat()
        field.isVisible = app.getEngine().getLandscapeStageController().getLandscapeContext().isParallaxEnabled()
    }

    fun detach() {
        // The listener is removed first. Once label is null, a later change or a second detach
        // leaves every label alone.
        app.getEngine().getLandscapeStageController().getLandscapeContext().onChange.remove(onContextChange)
        label?.let {
            it.parent?.removeChild(it)
            it.dispose()
        }
        label = null
    }
}
