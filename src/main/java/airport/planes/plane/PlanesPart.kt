/*
 * Loads an airport's plane sprite tree as this landscape part's preload task and keeps it in
 * alroVio until disposal frees it.
 */
package airport.planes.plane

import rs.lib.mp.display.AlroVio
import rs.lib.mp.display.AlroVioLoadTask
import rs.lib.mp.gl.StageRenderer
import rs.lib.mp.task.Task
import yo.lib.gl.stage.landscape.LandscapePart

/**
 * The planes of an airport: the sprite tree of the planes (loaded before the landscape shows), in
 * whose container each plane part puts its plane. Plane parts are its grandchildren.
 */
class PlanesPart(private val libraryPath: String, path: String? = null) : LandscapePart(path) {
    var alroVio: AlroVio? = null
        private set

    override fun doCreatePreloadTask(): Task {
        val task = AlroVioLoadTask(context.renderer as StageRenderer, libraryPath, 1)
        // alroVio is set only when the load succeeds, so after a failed load it stays null.
        task.onFinishSignal.add { if (task.isSuccess()) alroVio = task.alroVio }
        return task
    }

    override fun doDispose() {
        alroVio?.dispose()
        alroVio = null
    }
}
