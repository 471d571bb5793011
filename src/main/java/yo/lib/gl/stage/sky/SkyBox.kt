/*
 * Base for layers drawn on top of a Sky. It reaches the model and landscape context through the
 * wrapped sky, and while its content is visible it relays each model change to doSkyChange for
 * subclasses. Unlike Sky it sets no alpha, and its contentVisible flag serves only to guard
 * subscription.
 */
package yo.lib.gl.stage.sky

import app.weather.thunder.LandscapeContext
import yo.lib.mp.gl.landscape.sky.model.SkyModel
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.core.UiBox

open class SkyBox(protected var sky: Sky) : UiBox() {
    private var contentVisible = false
    val landscapeContext: LandscapeContext
        get() = skyModel.context

    val skyModel: SkyModel
        get() = sky.model

    override fun isContentVisible(): Boolean {
        return super.isContentVisible()
    }

    protected open fun doSkyChange(e: DeltaEvent) {}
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

        super.setContentVisible(isContentVisible)
        contentVisible = isContentVisible
        if (isContentVisible) {
            skyModel.onChange.add(onSkyModelChange)
        } else {
            skyModel.onChange.remove(onSkyModelChange)
        }
    }

    private val onSkyModelChange = object : EventListener<DeltaEvent> {
        override fun onEvent(e: DeltaEvent?) {
            doSkyChange(e as DeltaEvent)
        }
    }
}
