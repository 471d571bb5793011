/*
 * Owns one landscape's street state: the symbol library loaded from libraryPath, a lazily built
 * MenController, the roads, and the actors it places on the view's land container. The task from
 * createLoadTask must succeed before getActorsAlroVio, and so creature creation, can work. dispose
 * disposes every actor and the library.
 */
package yo.lib.gl.town.street

import app.actor.Actor
import rs.lib.mp.display.AlroVio
import rs.lib.mp.display.AlroVioLoadTask
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.Landscape
import yo.lib.gl.stage.landscape.LandscapeView
import yo.lib.gl.town.creature.CreatureContext
import yo.lib.gl.town.man.ClassicManFactory

/**
 * The life of a town's streets: the symbol library of its people, cars and houses (loaded before
 * the landscape shows, see [createLoadTask]), its roads and lanes, and the actors on them, on the
 * land of the landscape's view.
 */
class StreetLife(private val landscape: Landscape, private val libraryPath: String) {
    /**
     * Null before a successful load and after dispose.
     */
    private var actorsAlroVio: AlroVio? = null
    private val actors = ArrayList<Actor>()
    private var menController: MenController? = null

    /** 1 for left-hand traffic, 2 for right-hand. */
    @JvmField
    var countryTrafficSide = 2
    @JvmField
    val roads = ArrayList<Street>()
    /** Indices in [roads] of the streets cars drive along. */
    @JvmField
    var carStreetIndices = IntArray(0)

    fun getView(): LandscapeView = landscape.view

    fun getVectorScale(): Float = getView().getVectorScale()

    /**
     * Throws IllegalStateException naming the path when the library is missing.
     */
    fun getActorsAlroVio(): AlroVio = checkNotNull(actorsAlroVio) { "street library not loaded, $libraryPath" }

    fun getMenController(): MenController {
        // Built on the first call and reused after; its factory gets a CreatureContext wrapping
        // this StreetLife.
        return menController ?: MenController(ClassicManFactory(CreatureContext(this))).also { menController = it }
    }

    fun getActors(): List<Actor> = actors

    /** Loads the street library. */
    fun createLoadTask(): Task {
        val task = AlroVioLoadTask(landscape.context.renderer as StageRenderer, libraryPath, 1)
        // A failed load leaves actorsAlroVio null.
        task.onFinishSignal.add { if (task.isSuccess()) actorsAlroVio = task.alroVio }
        return task
    }

    fun addActor(actor: Actor) {
        actors.add(actor)
        // a car that leaves the street is disposed: it goes from the street's actors too
        actor.onDisposed.add { actors.remove(actor) }
        // Added to the land part's container so it is drawn within the landscape.
        getView().landPart.getContainer().addChild(actor)
    }

    fun removeActor(actor: Actor) {
        actors.remove(actor)
        // Detaches the actor from its parent without disposing it.
        actor.parent?.removeChild(actor)
    }

    fun dispose() {
        // Iterates a copy because disposing an actor fires onDisposed, whose listener removes it
        // from actors.
        for (actor in ArrayList(actors)) {
            if (!actor.isDisposed()) actor.dispose()
        }
        actors.clear()
        actorsAlroVio?.dispose()
        actorsAlroVio = null
    }

    companion object {
        /** Whether people come out (on the balconies, in the streets). */
        @JvmField
        var SPAWN_MEN = true
    }
}
