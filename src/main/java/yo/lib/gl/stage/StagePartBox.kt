/*
 * Subscribes this content part to the landscape context's change signal only while its content is
 * visible, and passes each change to doStageChange, which does nothing unless a subclass overrides
 * it.
 */
package yo.lib.gl.stage

import app.sound.SoundManager
import app.weather.thunder.LandscapeContext
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.EventListener
import rs.lib.mp.ui.part.ContentPart

open class StagePartBox(protected val landscapeContext: LandscapeContext) : ContentPart() {
    val soundManager: SoundManager?
        get() = landscapeContext.soundManager as SoundManager?

    private val onLandscapeContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            doStageChange(value as DeltaEvent)
        }
    }

    override var isContentVisible: Boolean
        get() = super.isContentVisible
        protected set(value) {
            // Returning early on an unchanged value stops the listener from being added twice, or
            // removed when it was never added.
            if (super.isContentVisible == value) return
            super.isContentVisible = value
            if (value) {
                landscapeContext.onChange.add(onLandscapeContextChange)
            } else {
                landscapeContext.onChange.remove(onLandscapeContextChange)
            }
        }

    protected open fun doStageChange(e: DeltaEvent) {}
}
