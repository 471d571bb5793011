package yo.lib.gl.stage.landscape

import app.weather.thunder.LandscapeContext
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import yo.lib.gl.stage.CoreTexturesRepo
import yo.lib.gl.stage.cover.PrecipiBox

/**
 * The base of the app's landscapes (ocean, summer, photo, sky...), which a LandscapeInfo's builder
 * makes. Everything it does is in [MpLandscape]; parts see their landscape as this type.
 */
open class Landscape : MpLandscape() {
    /** The app's landscapes show rain and snow over their views. */
    override fun doCreatePrecipiBox(context: LandscapeContext): MpPrecipiBox = PrecipiBox(context)

    /** The preload waits for the shared landscape sprite library (birds, airplanes...); its failure is not the landscape's. */
    override fun doContributePreloadTask(parent: CompositeTask) {
        val shared = CoreTexturesRepo.get(context.renderer).getLandscapeTextures().task
        if (shared.isFinished) return
        parent.add(SharedTaskWait(shared), true)
    }

    /** Finishes when the shared task does, without owning it (cancelling this leaves it running). */
    private class SharedTaskWait(private val shared: Task) : Task() {
        override fun doStart() {
            if (shared.isFinished) {
                finishLike(shared)
                return
            }
            shared.onFinishSignal.once { if (!isFinished) finishLike(shared) }
        }
    }
}
