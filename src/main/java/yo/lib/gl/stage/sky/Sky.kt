/*
 * Base stage sky that owns a SkyModel built with isAutoUpdate off and disposes it along with
 * itself. It listens to the model only while its content is visible, subscribing on
 * setContentVisible(true) and unsubscribing on false. Each model change copies the model's alpha
 * onto the box, then calls doSkyModelChange for subclasses.
 */
package yo.lib.gl.stage.sky

import app.weather.thunder.LandscapeContext
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.core.UiBox

/**
 * Base class for stage sky implementation
 */
open class Sky(
    val context: LandscapeContext) : UiBox() {

    private var contentVisible: Boolean = false
    var model: SkyModel = SkyModel(context).apply {
        isAutoUpdate = false
    }
        protected set

    override fun doDispose() {
        super.doDispose()
        model.dispose()
    }

    override fun isContentVisible(): Boolean {
        return contentVisible
    }

    protected open fun doSkyModelChange(e: DeltaEvent) {

    }

    /**
     * Stretches every UiBox child to this box's full size; children that are not UiBox keep their
     * bounds.
     */
    protected fun layoutExpandChildren() {
        for (child in children) {
            if (child !is UiBox) continue
            child.setBounds(0.0f, 0.0f, width, height)
        }
    }

    override fun setContentVisible(isContentVisible: Boolean) {
        // An unchanged value returns early, so the listener is never added twice or removed when
        // absent.
        if (contentVisible == isContentVisible) return
        contentVisible = isContentVisible
        super.setContentVisible(isContentVisible)
        if (isContentVisible) {
            model.onChange.add(onSkyModelChange)
        } else {
            model.onChange.remove(onSkyModelChange)
        }
    }

    private val onSkyModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            // the model's alpha fades the whole sky
            alpha = model.alpha
            doSkyModelChange(e as DeltaEvent)
        }
    }
}
