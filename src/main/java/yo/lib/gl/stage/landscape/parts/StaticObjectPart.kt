/*
 * Tints a landscape object by its distance and material, shows or hides its snow layer, and can
 * forward taps on it to listeners. doAttach sets up interactivity and the tap listener, then calls
 * doUpdate. Later landscape context changes call doUpdate again, but only when light or season
 * changed. doUpdate tints the snow and body children separately if a snow child exists; otherwise
 * it tints the whole display object with one material.
 */
package yo.lib.gl.stage.landscape.parts

import rs.lib.mp.event.Signal
import rs.lib.ui.gesture.TapListener
import app.weather.thunder.ContextDelta
import app.weather.thunder.LandscapeContext
import rs.lib.mp.display.DisplayObject
import rs.lib.mp.display.DisplayContainer
import rs.lib.mp.display.Rectangle
import rs.lib.mp.display.MouseEvent
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * Static landscape object, colored by its distance and material, with optional snow cover and tap handling.
 * */
open class StaticObjectPart(name: String, distance: Float): LandscapePart(name) {
    /**
     * Read by both doAttach and doDetach, so it must not change while attached, or the tap
     * listener would be left attached or detached twice.
     */
    var interactive = false
    var snowInWinter = false
    var snowAlways = false

    /**
     * Hit area of the interactive object
     */
    var hitRect: Rectangle? = null
    private val tapListener = TapListener()
    val onTap = Signal<MouseEvent>()
    var material = "ground"

    init {
        this.distance = distance
    }

    override fun doAttach() {
        val dob = dob ?: return
        if (dob is DisplayContainer) {
            dob.isInteractive = interactive
            if (interactive) {
                // A null hitRect leaves the container's existing hit area as it is.
                if (hitRect != null) dob.hitRect = hitRect
                // Taps reach onTap through handleTap.
                tapListener.attach(dob, handleTap)
            }
        }
        doUpdate()
    }

    override fun doDetach() {
        if (interactive) tapListener.detach()
    }

    override fun doLandscapeContextChange(delta: ContextDelta) {
        // Other context changes leave tint and snow unchanged, so the update is skipped.
        if (!delta.light && !delta.season) return
        doUpdate()
    }

    protected open fun doUpdate() {
        var materialName = material
        // && binds tighter than ||, so snowAlways forces the snow material in any season, while
        // snowInWinter needs season "winter".
        if (snowAlways || snowInWinter && context.info.season == "winter") {
            materialName = "snow"
        }

        val container = getContainer()
        var cover = container.getChildByNameOrNull("snow_mc")
        // Both child names "snow_mc" and "snow" are accepted, checked in that order; "body_mc" and
        // "body" are looked up the same way.
        if (cover == null) cover = container.getChildByNameOrNull("snow")
        if (cover != null) {
            // The snow layer is drawn over the object's body
            val body = container.getChildByNameOrNull("body_mc")
                ?: container.getChildByNameOrNull("body")
            // In this branch the cover shows in winter whether or not snowInWinter is set, and the
            // body keeps its default material.
            val isCovered = context.info.season == "winter"
            cover.isVisible = snowAlways || isCovered
            if (snowAlways || isCovered){
                setDistanceColorTransform(cover, distance,"snow")
                setDistanceColorTransform(body, distance)
            } else {
                setDistanceColorTransform(body, distance)
            }
        } else {
            // Without a snow child, the chosen material (possibly "snow") is applied to the whole
            // object's color transform.
            val dob = dob ?: throw IllegalStateException("Required value was null.")
            val transform = dob.requestColorTransform()
            LandscapeContext.applyDistanceTransform(context, transform, distance, materialName)
            dob.applyColorTransform()
        }
    }

    private val handleTap = object: TapListener.Callback {
        override fun handle(e: MouseEvent) {
            onTap.dispatch(e)
        }
    }
}
