/*
 * Keeps a row of EGG_COUNT egg actors on the land of the shown landscape while the current
 * location is in holiday 4 at the context's time. Landscape switches, and context changes touching
 * time, location or everything, all call update. Update clears the eggs outside the holiday, keeps
 * them when the same view already has them, and otherwise rebuilds them on the new view. Start
 * wires the listeners and runs the first update; dispose unhooks them and removes the eggs.
 */
package yo.lib.gl.effects.eggHunt

import app.weather.thunder.ContextDelta
import rs.lib.mp.event.DeltaEvent
import rs.lib.mp.event.Event
import rs.lib.mp.event.EventListener
import yo.lib.gl.stage.CoreTexturesRepo
import yo.lib.gl.stage.LandscapeHost
import yo.lib.gl.stage.landscape.LandscapeView

/**
 * The Easter egg hunt of a landscape host: during the shown location's Easter window (its holiday
 * 4, from three days before Easter to the day after) the shown landscape hides [EGG_COUNT] eggs on
 * its land, each picked by a tap. Out of the window they go; another landscape gets new ones.
 */
class EggHunt(private val host: LandscapeHost) {
    private val eggs = ArrayList<EggActor>()
    private var view: LandscapeView? = null
    /**
     * Set while a wait for the landscape textures is pending, so only one finish listener is added
     * however many updates run meanwhile.
     */
    private var waiting = false

    private val onSwitch = object : EventListener<Event> {
        override fun onEvent(value: Event?) = update()
    }

    private val onContextChange = object : EventListener<DeltaEvent> {
        override fun onEvent(value: DeltaEvent?) {
            val delta = value?.delta as? ContextDelta ?: return
            if (delta.all || delta.time || delta.location) update()
        }
    }

    fun getEggs(): List<EggActor> = eggs

    fun start() {
        host.onLandscapeSwitch.add(onSwitch)
        host.getContext().onChange.add(onContextChange)
        update()
    }

    fun dispose() {
        host.onLandscapeSwitch.remove(onSwitch)
        host.getContext().onChange.remove(onContextChange)
        clear()
    }

    private fun isEaster(): Boolean {
        val context = host.getContext()
        val info = context.getLocation().getCurrentLocation() ?: return false
        return info.isHoliday(context.getTimeMs(), 4)
    }

    private fun update() {
        val view = host.getLandscape().view
        if (!isEaster()) {
            clear()
            return
        }
        // The same view already has eggs, so nothing is redone and the eggs keep their places and
        // picked state.
        if (this.view === view && eggs.isNotEmpty()) return
        clear()
        // the eggs are spread over the land: a view without a size (the sky's) hides none
        if (view.width == -1 || view.height == -1) return
        val textures = CoreTexturesRepo.get(host.getContext().renderer).getLandscapeTextures()
        if (textures.alroVio == null) {
            // the egg's symbol is in the landscape sprite library: hide the eggs once it is loaded
            if (!waiting) {
                waiting = true
                textures.task.onFinishSignal.add { host.getThreadController().post { waiting = false; update() } }
            }
            return
        }
        // The view is remembered only once eggs are really placed, so a pass that waited or met a
        // sizeless view is retried on the next update.
        this.view = view
        val land = view.landPart.getContainer()
        for (i in 0 until EGG_COUNT) {
            // Odd eggs get spots coloured two entries further on. Egg 1, for example, takes
            // COLORS[1] with spots of COLORS[3].
            val egg = EasterEgg(COLORS[i % COLORS.size], i % 2 == 1, COLORS[(i + 2) % COLORS.size])
            val actor = EggActor(egg, view)
            land.addChild(actor)
            // spread along the land, low in the view; where the view has depth, at the depth drawn at the land's scale
            if (view.hasProjector) actor.setWorldZ(view.projector.pivotZ)
            // Egg i sits at the centre of the i-th of EGG_COUNT equal slices, so in a 1000-wide
            // view the eggs are at x = 100, 300, 500, 700 and 900.
            actor.setScreenX(view.width * (i + 0.5f) / EGG_COUNT)
            // The height is random, between 80% and 90% of the view's height.
            actor.setScreenY(view.height * (0.8f + 0.1f * Math.random().toFloat()))
            eggs.add(actor)
        }
    }

    private fun clear() {
        for (actor in eggs) {
            actor.parent?.removeChild(actor)
            if (!actor.isDisposed()) actor.dispose()
        }
        eggs.clear()
        // The view is reset so that the next update in the holiday rebuilds the eggs.
        view = null
    }

    companion object {
        const val EGG_COUNT = 5
        private val COLORS = intArrayOf(0xe53935, 0xfdd835, 0x43a047, 0x1e88e5, 0x8e24aa)
    }
}
